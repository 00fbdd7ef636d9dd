/*
 * Inflates fragment_faq and hides the activity's help button while the view is created. Arguments
 * and the listener follow the same pattern as ActivateServiceFragment: two strings carried in the
 * arguments bundle, and a host that must implement OnFragmentInteractionListener or attaching
 * throws.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.enums.FragmentEnum;

/**
 * Read-only FAQ page (R.string.faq_text). MainActivity puts it on the back stack, so back
 * returns to the screen that opened it.
 */
public class FAQFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate; renaming one side alone leaves the fields
     * null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public FAQFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment through arguments so the two strings survive recreation by the
     * framework.
     */
    public static FAQFragment newInstance(String param1, String param2) {
        FAQFragment fragment = new FAQFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the bare constructor is used, and the fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Already on the FAQ page: hide the help button
        ImageView helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        // The null check covers host layouts that have no help_button.
        if (helpBtn != null) {
            helpBtn.setVisibility(View.GONE);
        }

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    /**
     * Forwards a FragmentEnum to the host, and does nothing once the fragment is detached.
     */
    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the interface, so a wrong host shows up at
        // once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no reference to the activity outlives the attachment.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
