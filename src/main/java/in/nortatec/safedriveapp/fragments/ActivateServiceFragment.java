/*
 * Shows the final activation screen. Pressing its button sets UserLoggedIn to "true" in the stored
 * defaults, sets LastScreen and Saved to null, starts HomeActivity and finishes the current
 * activity. The host activity must implement OnFragmentInteractionListener, or attaching throws.
 * The help button belongs to the activity's layout, not this fragment's, so it is found through
 * getActivity() and made visible here.
 */
package in.nortatec.safedriveapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import in.nortatec.safedriveapp.R;
import in.nortatec.safedriveapp.activities.HomeActivity;
import in.nortatec.safedriveapp.enums.FragmentEnum;
import in.nortatec.safedriveapp.utils.Utils;

public class ActivateServiceFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys written by newInstance and read back by onCreate; both sides must use the same
     * key.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private Button activateBtn;

    public ActivateServiceFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the strings as arguments rather than constructor parameters, because the framework
     * keeps arguments when it recreates the fragment.
     */
    public static ActivateServiceFragment newInstance(String param1, String param2) {
        ActivateServiceFragment fragment = new ActivateServiceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The null check covers hosts whose layout has no help_button.
        ImageView helpBtn = (ImageView) getActivity().findViewById(R.id.help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.VISIBLE);
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_activate_service, container, false);
        activateBtn = (Button) view.findViewById(R.id.btn_activate);
        activateBtn.setOnClickListener(this);
        return view;
    }

    public void onButtonPressed(FragmentEnum fragmentEnum) {
        if (mListener != null) {
            mListener.onFragmentInteraction(fragmentEnum);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails here at attach time, rather than at the first
        // callback.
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
        // Cleared on detach so the fragment keeps no reference to the activity; onButtonPressed
        // then does nothing.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the activate button is registered with this listener, so this matches just that
        // view.
        if (v == activateBtn) {
            // Sign-up is complete: from now on MainActivity opens HomeActivity
            Utils.setDefaults("UserLoggedIn", "true", getActivity());
            Utils.setDefaults("LastScreen", null, getActivity());
            Utils.setDefaults("Saved", null, getActivity());

            Intent homeIntent = new Intent(getActivity(), HomeActivity.class);
            startActivity(homeIntent);
            // Finishing removes this activity from the back stack, so pressing back in
            // HomeActivity does not return here.
            getActivity().finish();
        }
    }

    /**
     * Callback the host implements to receive a FragmentEnum value from the fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(FragmentEnum fragmentEnum);
    }
}
