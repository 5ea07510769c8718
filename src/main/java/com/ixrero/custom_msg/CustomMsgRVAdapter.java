/*
 * Shows the entries as expandable cards in a RecyclerView and lets the user add, edit and delete
 * them, keeping the in-memory list and the stored file in step. A card moves between three states.
 * Collapsed shows the text at 135 dp. Tapping it expands it to 180 dp with edit, discard and
 * collapse buttons. Editing, at 265 dp, shows text fields with confirm and cancel. Adapter index i
 * maps to stored position i + 1, because the stored list keeps a placeholder at index 0. confirm
 * saves through CustomMsg.saveReminder, and discard deletes through CustomMsg.deleteReminder.
 */
package com.ixrero.custom_msg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrero.voicealarm.KeyboardUtil;
import com.ixrero.voicealarm.R;

import java.util.ArrayList;

public class CustomMsgRVAdapter
        extends RecyclerView.Adapter<CustomMsgRVAdapter.CustomMsgViewHolder> {

    /**
     * Holds the same list object the fragment owns, so removals made here are visible to the
     * fragment, and the fragment's additions are visible here.
     */
    public ArrayList<CustomMsg> mCustomMsgList;
    /**
     * Kept static because the static view holder's click listener reads it, so each newly built
     * adapter replaces it for every holder.
     */
    private static FragmentActivity mActivity;
    /**
     * Stores the screen density used to turn dp sizes into pixels.
     */
    private float mScale;

    public CustomMsgRVAdapter(ArrayList<CustomMsg> reminderList, FragmentActivity fActivity) {
        this.mCustomMsgList = reminderList;
        mActivity = fActivity;
        mScale = mActivity.getResources().getDisplayMetrics().density;
    }

    @Override
    public CustomMsgRVAdapter.CustomMsgViewHolder onCreateViewHolder
            (ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.custom_msg_thumb, viewGroup, false);
        return new CustomMsgViewHolder(v);
    }

    /**
     * Each bind first resets the card to collapsed, since a recycled holder may be left expanded
     * or editing. The listeners call getPosition() at click time instead of capturing i, so they
     * act on the holder's current position.
     */
    @Override
    public void onBindViewHolder(final CustomMsgRVAdapter.CustomMsgViewHolder
                                         customMsgViewHolder, int i) {
        //When separated from the showing card, op buttons need to hide.
        actionCollapse(customMsgViewHolder);

        // Text is overwritten only for non-null fields.
        if (mCustomMsgList.get(customMsgViewHolder.getPosition()).title != null) {
            customMsgViewHolder.reminderTitle.setText
                    (mCustomMsgList.get
                            (customMsgViewHolder.getPosition()).title);
        }
        if (mCustomMsgList.get(customMsgViewHolder.getPosition()).content != null) {
            customMsgViewHolder.reminderContent.setText
                    (mCustomMsgList.get
                            (customMsgViewHolder.getPosition()).content);
        }
        // An entry with both fields null is a card added by the new button, or the placeholder
        // when it is the only stored entry. Such a card opens straight into edit mode.
        if ((mCustomMsgList.get(customMsgViewHolder.getPosition()).content == null) &&
                (mCustomMsgList.get(customMsgViewHolder.getPosition()).title == null)) {
            actionEdit(customMsgViewHolder.getPosition(), customMsgViewHolder);
        }

        customMsgViewHolder.actionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionEdit(customMsgViewHolder.getPosition(),
                        customMsgViewHolder);
            }
        });

        customMsgViewHolder.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(customMsgViewHolder, customMsgViewHolder.getPosition());
            }
        });

        customMsgViewHolder.actionDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discard(customMsgViewHolder.getPosition(), customMsgViewHolder);
            }
        });

        customMsgViewHolder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel(customMsgViewHolder.getPosition(), customMsgViewHolder);
            }
        });

        customMsgViewHolder.actionCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCollapse(customMsgViewHolder);
            }
        });
    }

    /**
     * Cancelling an unsaved card drops it from the list, since nothing was stored for it. A saved
     * card just collapses and keeps its text.
     */
    private void cancel(int i, CustomMsgViewHolder customMsgViewHolder) {
        KeyboardUtil.hideKeyboard(mActivity);
        if (mCustomMsgList.get(i).title == null &&
                mCustomMsgList.get(i).content == null) {
            mCustomMsgList.remove(i);
            notifyItemRemoved(i);
        } else {
            actionCollapse(customMsgViewHolder);
        }
    }

    /**
     * Asks for confirmation before deleting. On yes, the stored entry at i + 1 is removed first,
     * then the in-memory one at i. For example, the third card (i = 2) deletes stored position 3.
     * Positions held by in-memory entries are not renumbered, because confirm recomputes each
     * position from the index.
     */
    private void discard(final int i, final CustomMsgViewHolder customMsgViewHolder) {
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getResources().getString(
                        R.string.add_custom_msg_alert_delete_title))
                .setMessage(mActivity.getResources().getString(
                        R.string.add_custom_msg_alert_delete_content))

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteReminder reads only position, so a bare entry carrying it is
                        // enough.
                        CustomMsg mReminder = new CustomMsg();
                        mReminder.position = i + 1;
                        CustomMsg.deleteReminder(mActivity, mReminder);
                        mCustomMsgList.remove(i);
                        notifyItemRemoved(i);
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Saves only when both fields are non-empty; otherwise a toast asks for both and the card
     * stays in edit mode. The add branch runs only when i is at or past the end of the list, so a
     * bound card normally takes the set branch, replacing its blank or old entry. Example: a new
     * card at i = 2 in a list of 3 gets position 3. With the file holding the placeholder plus two
     * entries (size 3), the card is appended there.
     */
    private void confirm(CustomMsgViewHolder customMsgViewHolder, int i) {
        if ((customMsgViewHolder.titleET.getText().toString().length() > 0) &&
                (customMsgViewHolder.contentET.getText().toString().length() > 0)) {
            KeyboardUtil.hideKeyboard(mActivity);

            CustomMsg mReminder = new CustomMsg();
            mReminder.title = customMsgViewHolder.titleET.getText().toString();
            mReminder.content = customMsgViewHolder.contentET.getText().toString();
            mReminder.position = i + 1;

            if (mCustomMsgList.size() < mReminder.position) {
                mCustomMsgList.add(i, mReminder);
            } else {
                mCustomMsgList.set(i, mReminder);
            }

            CustomMsg.saveReminder(mActivity, mReminder);

            actionCollapse(customMsgViewHolder);
            // Rebinding the card collapses it again and shows the saved text.
            notifyItemChanged(i);
        } else {
            Toast.makeText(mActivity.getBaseContext(),
                    "Please input title and content.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the card to the collapsed state. Buttons and editors are hidden and the text is
     * shown. The card becomes clickable again so a tap can expand it.
     */
    private void actionCollapse(CustomMsgViewHolder customMsgViewHolder) {
        KeyboardUtil.hideKeyboard(mActivity);

        customMsgViewHolder.actionEdit.setVisibility(View.INVISIBLE);
        customMsgViewHolder.actionDiscard.setVisibility(View.INVISIBLE);
        customMsgViewHolder.actionCollapse.setVisibility(View.INVISIBLE);

        customMsgViewHolder.titleET.setVisibility(View.INVISIBLE);
        customMsgViewHolder.contentET.setVisibility(View.INVISIBLE);
        customMsgViewHolder.confirm.setVisibility(View.INVISIBLE);
        customMsgViewHolder.cancel.setVisibility(View.INVISIBLE);

        customMsgViewHolder.reminderTitle.setVisibility(View.VISIBLE);
        customMsgViewHolder.reminderContent.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams collapseParams =
                (ViewGroup.MarginLayoutParams) customMsgViewHolder.actionCollapse.getLayoutParams();
        // Converts dp to pixels, rounding to the nearest pixel. At density 2.0, 125 dp gives (int)
        // 250.5 = 250 px. At density 1.5, 135 dp gives (int) 203.0 = 203 px.
        int pixels = (int) (125 * mScale + 0.5f);
        collapseParams.topMargin = pixels;
        customMsgViewHolder.actionCollapse.setLayoutParams(collapseParams);


        pixels = (int) (135 * mScale + 0.5f);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, pixels);
        // The new LayoutParams replace the card's existing ones and set only width and height.
        customMsgViewHolder.cv.setLayoutParams(params);

        customMsgViewHolder.cv.setClickable(true);
    }

    /**
     * Switches the card to the editing state. The card is made non-clickable so tapping it does
     * not expand it over the editors. The collapse button's visibility is left as it was: visible
     * when editing starts from the edit button, hidden when a blank card opens itself during bind.
     */
    private void actionEdit(int position, CustomMsgViewHolder customMsgViewHolder) {
        customMsgViewHolder.cv.setClickable(false);
        System.out.println(position);
        // The editors are filled for a saved entry. A blank card's editors are cleared, as a
        // recycled card may still hold another entry's text.
        if (mCustomMsgList.get(position).title != null && mCustomMsgList.get(position).content != null) {
            customMsgViewHolder.titleET.setText(mCustomMsgList.get(position).title);
            customMsgViewHolder.contentET.setText(mCustomMsgList.get(position).content);
        } else {
            customMsgViewHolder.titleET.setText("");
            customMsgViewHolder.contentET.setText("");
        }

        customMsgViewHolder.reminderTitle.setVisibility(View.INVISIBLE);
        customMsgViewHolder.reminderContent.setVisibility(View.INVISIBLE);
        customMsgViewHolder.titleET.setVisibility(View.VISIBLE);

        customMsgViewHolder.actionEdit.setVisibility(View.INVISIBLE);
        customMsgViewHolder.actionDiscard.setVisibility(View.INVISIBLE);

        // Moves the collapse button down to 210 dp and grows the card to 265 dp to make room for
        // both editors.
        ViewGroup.MarginLayoutParams collapseParams = (ViewGroup.MarginLayoutParams) customMsgViewHolder.actionCollapse.getLayoutParams();
        int pixels = (int) (210 * mScale + 0.5f);
        collapseParams.topMargin = pixels;
        customMsgViewHolder.actionCollapse.setLayoutParams(collapseParams);

        pixels = (int) (265 * mScale + 0.5f);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, pixels);
        customMsgViewHolder.cv.setLayoutParams(params);

        customMsgViewHolder.contentET.setVisibility(View.VISIBLE);

        customMsgViewHolder.confirm.setVisibility(View.VISIBLE);
        customMsgViewHolder.cancel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mCustomMsgList.size();
    }

    /**
     * Looks up each card view once and starts every control hidden except the card and its text.
     * Being a static class, it reaches the activity only through the adapter's static mActivity
     * field.
     */
    public static class CustomMsgViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView reminderTitle;
        TextView reminderContent;

        TextView actionEdit;
        TextView actionDiscard;
        TextView actionCollapse;

        EditText titleET;
        EditText contentET;
        TextView confirm;
        TextView cancel;

        CustomMsgViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card_view);
            reminderTitle = (TextView) itemView.findViewById(R.id.remindertitle);
            reminderContent = (TextView) itemView.findViewById(R.id.remindercontent);

            actionEdit = (TextView) itemView.findViewById(R.id.edit);
            actionDiscard = (TextView) itemView.findViewById(R.id.discard);
            actionCollapse = (TextView) itemView.findViewById(R.id.collapse);

            titleET = (EditText) itemView.findViewById(R.id.title_et);
            contentET = (EditText) itemView.findViewById(R.id.content_et);
            confirm = (TextView) itemView.findViewById(R.id.confirm);
            cancel = (TextView) itemView.findViewById(R.id.cancel);

            actionEdit.setVisibility(View.INVISIBLE);
            actionDiscard.setVisibility(View.INVISIBLE);
            actionCollapse.setVisibility(View.INVISIBLE);
            titleET.setVisibility(View.INVISIBLE);
            contentET.setVisibility(View.INVISIBLE);
            confirm.setVisibility(View.INVISIBLE);
            cancel.setVisibility(View.INVISIBLE);

            // Tapping a collapsed card expands it to 180 dp and shows edit, discard and collapse.
            // Density is read again here because the static holder cannot see mScale. The card
            // then ignores clicks until actionCollapse makes it clickable again.
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    float scale = mActivity.getResources().getDisplayMetrics().density;
                    int pixels = (int) (180 * scale + 0.5f);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams
                                    (LinearLayout.LayoutParams.MATCH_PARENT, pixels);
                    cv.setLayoutParams(params);

                    cv.setClickable(false);

                    actionEdit.setVisibility(View.VISIBLE);
                    actionDiscard.setVisibility(View.VISIBLE);
                    actionCollapse.setVisibility(View.VISIBLE);

                }
            });
        }
    }
}
