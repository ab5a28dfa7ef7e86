package com.garlano.ituner.application.fragments.rater;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garlano.itunerlib.R;

/**
 * One fragment serves both steps. The type argument picks the layout and which listener callback
 * the buttons call.
 */
public class RaterFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_TYPE = "ARG_TYPE";
    public static final int TYPE_ENJOY = 0;
    public static final int TYPE_RATE = 1;

    private RaterFragmentListener mListener;

    public static RaterFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        RaterFragment fragment = new RaterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A missing argument bundle or missing key falls back to the enjoy step.
     */
    private int getType() {
        if (getArguments() != null) {
            return getArguments().getInt(ARG_TYPE, TYPE_ENJOY);
        }

        return TYPE_ENJOY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutRes = (getType() == TYPE_ENJOY ? R.layout.fragment_rater_enjoy : R.layout.fragment_rater_rate);
        View v = inflater.inflate(layoutRes, container, false);

        // Buttons are looked up by shared ids in both layouts. A missing one is skipped instead of
        // crashing.
        View btnYes = v.findViewById(R.id.tv_rater_yes);
        if (btnYes != null) btnYes.setOnClickListener(this);
        View btnNo = v.findViewById(R.id.tv_rater_no);
        if (btnNo != null) btnNo.setOnClickListener(this);

        return v;
    }

    /**
     * The host must implement the listener, otherwise attaching fails immediately with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RaterFragmentListener) {
            mListener = (RaterFragmentListener) context;
        } else {
            throw new RuntimeException("Context must be of type RaterFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        int type = getType();

        // Clicks after detach are ignored, because the listener is cleared in onDetach.
        if (id == R.id.tv_rater_yes && mListener != null) {
            if (type == TYPE_ENJOY) {
                mListener.onEnjoyResult(true);
            } else {
                mListener.onRateResult(true);
            }
        } else if (id == R.id.tv_rater_no && mListener != null) {
            if (type == TYPE_ENJOY) {
                mListener.onEnjoyResult(false);
            } else {
                mListener.onRateResult(false);
            }
        }
    }

    public interface RaterFragmentListener {

        void onEnjoyResult(boolean enjoying);

        void onRateResult(boolean rating);

    }
}
