/*
 * Hosts the list screen. It loads the stored entries, hands them to CustomMsgRVAdapter inside a
 * RecyclerView, and adds blank cards from the new button. The fragment and adapter share one list
 * object, so changes made by either are seen by both. onCreateView must load the list before
 * onViewCreated builds the adapter from it.
 */
package com.ixrero.custom_msg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrero.voicealarm.MyApplication;
import com.ixrero.voicealarm.R;
import com.ixrero.voicealarm.Sally;

import java.util.ArrayList;

public class CustommsgFragment extends Fragment {

    Sally mSally;
    CustomMsgRVAdapter mAdapter;
    ArrayList<CustomMsg> ReminderList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSally = ((MyApplication) getActivity().getApplication()).getSally();
        ReminderList = CustomMsg.loadReminders(getActivity());

        View rootView = inflater.inflate(R.layout.custom_msg_fragment, container, false);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeView();
    }

    private void initializeView() {
        getView().findViewById(R.id.fab_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionNew();
            }
        });

        RecyclerView rv = (RecyclerView) getView().findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        // With more than one entry, the placeholder at index 0 is dropped so that card i matches
        // stored position i + 1. With exactly one entry, it is kept; for the placeholder, that
        // shows a blank card in edit mode, and confirming it saves to position 1.
        if (ReminderList.size() == 1) {
            mAdapter = new CustomMsgRVAdapter(ReminderList, getActivity());
        } else {
            ReminderList.remove(0);
            mAdapter = new CustomMsgRVAdapter(ReminderList, getActivity());
        }
        rv.setAdapter(mAdapter);
    }

    /**
     * Adds a blank card at the end only when the list is empty or its last entry has both a title
     * and content. The new button therefore never adds a second blank while the last one is
     * unsaved. The blank card is not stored until it is confirmed.
     */
    private void actionNew() {
        if (ReminderList.size() != 0) {
            if (ReminderList.get(ReminderList.size() - 1).title != null &&
                    ReminderList.get(ReminderList.size() - 1).content != null) {
                CustomMsg mCustomMsg = new CustomMsg();
                mCustomMsg.title = null;
                mCustomMsg.content = null;
                ReminderList.add(mCustomMsg);
                mAdapter.mCustomMsgList = ReminderList;
                mAdapter.notifyItemInserted(ReminderList.size() - 1);
            }
        } else {
            CustomMsg mCustomMsg = new CustomMsg();
            mCustomMsg.content = null;
            mCustomMsg.title = null;
            ReminderList.add(mCustomMsg);
            mAdapter.mCustomMsgList = ReminderList;
            mAdapter.notifyItemInserted(ReminderList.size() - 1);
        }
    }
}
