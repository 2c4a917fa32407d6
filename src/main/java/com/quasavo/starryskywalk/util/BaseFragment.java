package com.quasavo.starryskywalk.util;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. It keeps the hosting context and stops what a screen started with its
 * view when that view is destroyed.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * The hosting activity, set in onAttach.
	 */
	protected Context mContext;

	/**
	 * Implemented by the hosting activity to receive requests from its fragments.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void onDestroyView() {
		teardown();
		super.onDestroyView();
	}

	/**
	 * Stops what the fragment started with its view (threads, sensor callbacks).
	 */
	protected abstract void teardown();
}
