/*
 * Shows a list of alarms as expandable cards and lets the user toggle, edit, confirm, cancel and
 * delete each alarm in place. A card is collapsed (actionCollapse), expanded with edit, discard
 * and collapse actions (card tap), or editing (actionEdit) with a large time label, repeat
 * checkbox, clickable day labels and confirm and cancel buttons. Editing copies the alarm into the
 * view holder, and the time picker, day taps and checkbox change only those staged values. Confirm
 * turns the staged values into a new Alarm, saves it and schedules it. Holders read resources
 * through a static activity that the adapter's constructor sets.
 */
package com.ixrero.alarm;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixrero.voicealarm.Globals;
import com.ixrero.voicealarm.KeyboardUtil;
import com.ixrero.voicealarm.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Item n of the adapter is entry n of mAlarmList, and every handler re-reads the alarm through the
 * holder's current adapter position rather than the position passed at bind time.
 */
public class AlarmRVAdapter extends RecyclerView.Adapter<AlarmRVAdapter.AlarmViewHolder>{

    /**
     * Backing list that the handlers change directly (remove, add, set) before notifying the
     * adapter. The list index equals the card position, and saved positions are derived from it as
     * index + 1.
     */
    public ArrayList<Alarm> mAlarmList;

    /**
     * Static, so it is shared by every adapter instance and readable from the static holder class.
     * An adapter must be constructed before any holder is created.
     */
    private static FragmentActivity mActivity;

    /**
     * Screen density cached at construction. A dp value becomes pixels as dp * mScale + 0.5,
     * truncated: 135 dp at density 2.0 gives 270 px.
     */
    private float mScale;

    /**
     * Holds one card's views plus the staged values of an edit in progress. The staging fields are
     * filled by actionEdit, changed by the picker, day taps and repeat checkbox, and read by
     * confirm.
     */
    public static class AlarmViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView timeLabel;
        TextView timeLabelLarge;
        CheckBox repeatAlarm;
        ImageView alarmSwitch;
        TextView actionEdit;
        TextView actionDiscard;
        TextView actionCollapse;
        LinearLayout dayLinearLayout;
        /**
         * Seven day labels in index order 0 to 6, matching the indices of the alarm's day array.
         */
        ArrayList<TextView> DayTextView;
        TextView confirm;
        TextView cancel;

        /**
         * Staged copies of the alarm under edit. alarmPosition is the list index + 1 and is used
         * as the saved position.
         */
        Integer alarmID;
        Integer alarmPosition;
        Integer Hour;
        Integer Minute;
        boolean On;
        boolean[] day;
        boolean repeat;





        AlarmViewHolder(View itemView) {
            super(itemView);

            // A typeface is loaded from assets for each holder, through the static activity
            // reference.
            Typeface fontlight = Typeface.createFromAsset(mActivity.getAssets(),"Roboto-Light.ttf");

            cv = (CardView)itemView.findViewById(R.id.card_view);
            timeLabel = (TextView)itemView.findViewById(R.id.timelabelthumb);
            timeLabel.setTypeface(fontlight);
            timeLabelLarge = (TextView)itemView.findViewById(R.id.timelabelthumblarge);
            timeLabelLarge.setTypeface(fontlight);


            repeatAlarm = (CheckBox)itemView.findViewById(R.id.repeat_alarm);
            alarmSwitch = (ImageView)itemView.findViewById(R.id.alarm_switch);

            actionEdit = (TextView)itemView.findViewById(R.id.edit);
            actionDiscard = (TextView)itemView.findViewById(R.id.discard);
            actionCollapse = (TextView)itemView.findViewById(R.id.collapse);

            dayLinearLayout = (LinearLayout)itemView.findViewById(R.id.day_LinearLayout);
            DayTextView = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                // Ids day0 to day6 are looked up by name through reflection. An unknown name gives
                // -1, and findViewById then finds no view.
                DayTextView.add((TextView) itemView.findViewById(getResId("day" + i, R.id.class)));
            }

            confirm = (TextView)itemView.findViewById(R.id.confirm);
            cancel = (TextView)itemView.findViewById(R.id.cancel);

            // Holders start collapsed, and the edit-mode and expanded-mode controls stay hidden
            // until a card tap or actionEdit shows them.
            timeLabelLarge.setVisibility(View.INVISIBLE);
            repeatAlarm.setVisibility(View.INVISIBLE);
            actionEdit.setVisibility(View.INVISIBLE);
            actionDiscard.setVisibility(View.INVISIBLE);
            actionCollapse.setVisibility(View.INVISIBLE);
            confirm.setVisibility(View.INVISIBLE);
            cancel.setVisibility(View.INVISIBLE);

            // Tapping a collapsed card expands it to show the edit, discard and collapse actions.
            // actionCollapse later resets the height and makes the card clickable again.
            cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final float scale = mActivity.getResources().getDisplayMetrics().density;
                    // Converts dp to pixels, rounded to nearest: at density 2.0, 190 dp gives 380
                    // px of card height and 20 dp gives 40 px of bottom padding.
                    int pixels = (int) (190 * scale + 0.5f);
                    int paddingPixels = (int) (20 * scale + 0.5f);



                    AlarmViewHolder.this.cv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));
                    AlarmViewHolder.this.cv.setPadding(0,0,0,paddingPixels);


                    // Taps on the expanded card then do nothing until actionCollapse re-enables
                    // clicks.
                    AlarmViewHolder.this.cv.setClickable(false);

                    AlarmViewHolder.this.actionEdit.setVisibility(View.VISIBLE);
                    AlarmViewHolder.this.actionDiscard.setVisibility(View.VISIBLE);
                    AlarmViewHolder.this.actionCollapse.setVisibility(View.VISIBLE);
                }
            });


        }
    }

    /**
     * Reads a static int field by name from a class such as R.id. The Field passed as the target
     * object is ignored because the field is static. Any exception is printed, and the method
     * returns -1.
     */
    public static int getResId(String variableName, Class<?> c) {

        int i;

        try {
            Field idField = c.getDeclaredField(variableName);
            i = idField.getInt(idField);
        } catch (Exception e) {
            i = -1;
            e.printStackTrace();
        }
        return i;
    }


    /**
     * Keeps the caller's list object itself, so changes made here and by the caller are seen by
     * both.
     */
    public AlarmRVAdapter(ArrayList<Alarm> alarmList, FragmentActivity fActivity){
        this.mAlarmList = alarmList;
        // Writes the shared static reference, so the last adapter constructed supplies the
        // activity for all holders.
        this.mActivity = fActivity;

        mScale = mActivity.getResources().getDisplayMetrics().density;
    }

    /**
     * Derives an id for a new alarm from the largest existing alarmID, starting from 1, then adds
     * 10. Example: ids 0, 15 and 12 give 15 + 10 = 25. An empty list, or ids no larger than 1,
     * give 11.
     */
    public Integer getAlarmID(ArrayList<Alarm> AlarmList){

        Integer alarmID = 1;

        for (int i = 0; i < AlarmList.size(); i++){
            if (alarmID < AlarmList.get(i).alarmID){
                alarmID = AlarmList.get(i).alarmID;
            }
        }

        return alarmID + 10;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every card inflates the same layout, and the view type argument is not used.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.alarm_thumb, viewGroup, false);
        return new AlarmViewHolder(v);
    }

    /**
     * Resets the card to the collapsed layout from the saved alarm, then wires the card's
     * controls. Handlers read the holder's position at click time, so they follow the item after
     * earlier cards are removed.
     */
    @Override
    public void onBindViewHolder(AlarmViewHolder alarmViewHolder, final int position) {


        //no days set yet, create default alarm
        if (mAlarmList.get(alarmViewHolder.getPosition()).day == null) {
            // A placeholder entry gets all seven days on, On true and repeat true. alarmID 0 marks
            // it to receive a fresh id when actionEdit runs.
            mAlarmList.get(alarmViewHolder.getPosition()).day = new boolean[]{
                    true, true, true, true, true, true, true};
            mAlarmList.get(alarmViewHolder.getPosition()).On = true;
            mAlarmList.get(alarmViewHolder.getPosition()).position = 0;
            mAlarmList.get(alarmViewHolder.getPosition()).alarmID = 0;
            mAlarmList.get(alarmViewHolder.getPosition()).repeat = true;
        }

        // Collapsing first puts the card in a known layout, because a recycled holder may still
        // show another item's edit state.
        actionCollapse(alarmViewHolder);
        alarmViewHolder.Hour = mAlarmList.get(alarmViewHolder.getPosition()).Hour;
        // With no saved time the alarm was never confirmed, so the card opens straight into edit
        // mode.
        if (alarmViewHolder.Hour == null){
         this.actionEdit(alarmViewHolder.getPosition(), alarmViewHolder);
        }


        if (mAlarmList.get(alarmViewHolder.getPosition()).repeat) {
            alarmViewHolder.dayLinearLayout.setVisibility(View.VISIBLE);
        } else {
            alarmViewHolder.dayLinearLayout.setVisibility(View.INVISIBLE);
        }



        // Tapping the large time label opens a 24-hour picker that starts at the current time, not
        // at the staged time.
        alarmViewHolder.timeLabelLarge.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        // The picked time goes only into the holder's staging and is not saved
                        // until confirm. Each part is zero-padded to two digits, so 7 and 5 show
                        // as 07:05.
                        alarmViewHolder.Hour = selectedHour;
                        alarmViewHolder.Minute = selectedMinute;
                        String selectedHourText = Integer.toString(selectedHour);
                        if (selectedHour < 10){selectedHourText = "0" + selectedHourText;}
                        String selectedMinuteText = Integer.toString(selectedMinute);
                        if (selectedMinute < 10){selectedMinuteText = "0" + selectedMinuteText;}

                        alarmViewHolder.timeLabelLarge.setText(selectedHourText + ":" + selectedMinuteText);

                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle("Select Time");

                mTimePicker.show();


            }

        });

        // Changes only the staged repeat flag and the day row. Once this listener is set,
        // setChecked in actionEdit fires it whenever it changes the checked state.
        alarmViewHolder.repeatAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    alarmViewHolder.repeat = true;
                    alarmViewHolder.dayLinearLayout.setVisibility(View.VISIBLE);

                    // The colours come from the day array staged on the holder, which confirm
                    // saves, and the alpha follows the saved On flag.
                    final boolean[] day = alarmViewHolder.day;
                    Log.d("day", Arrays.toString(day));
                    for (int i = 0; i < 7; i++) {

                        if (day[i]) {
                            alarmViewHolder.DayTextView.get(i).setTextColor(mActivity.getResources().getColor(R.color.primary_color));
                        } else if (!day[i]) {
                            alarmViewHolder.DayTextView.get(i).setTextColor(mActivity.getResources().getColor(R.color.text_color_content));
                        }

                        if (mAlarmList.get(alarmViewHolder.getPosition()).On) {
                            alarmViewHolder.DayTextView.get(i).setAlpha(1.0f);
                        } else {
                            alarmViewHolder.DayTextView.get(i).setAlpha(0.5f);
                        }

                    }


                } else {

                    // Unchecking hides the row but leaves the staged day array as it was, so
                    // checking again shows the same selection.
                    alarmViewHolder.repeat = false;
                    alarmViewHolder.dayLinearLayout.setVisibility(View.INVISIBLE);

                }
            }
        });



        // The switch icon reflects the saved On flag, and the toggle below rebinds the card so the
        // icon updates.
        if (mAlarmList.get(alarmViewHolder.getPosition()).On) {
            alarmViewHolder.alarmSwitch.setImageResource(R.drawable.ic_action_alarms_on);
        } else {
            alarmViewHolder.alarmSwitch.setImageResource(R.drawable.ic_action_alarms_off);
        }

        alarmViewHolder.alarmSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long NextAlarmMillis;

                // Flips On, saves it, then reschedules. The value returned by SetAlarmManager
                // feeds the toast. The file position is the card's index + 1, as in confirm and
                // discard: a stored position is stale once an earlier alarm was deleted.
                mAlarmList.get(alarmViewHolder.getPosition()).position = alarmViewHolder.getPosition() + 1;
                if (mAlarmList.get(alarmViewHolder.getPosition()).On) {
                    mAlarmList.get(alarmViewHolder.getPosition()).On = false;
                    Alarm.saveAlarm(mActivity, mAlarmList.get(alarmViewHolder.getPosition()));
                    NextAlarmMillis = Alarm.SetAlarmManager(mAlarmList.get(alarmViewHolder.getPosition()), mActivity);

                }else{
                    mAlarmList.get(alarmViewHolder.getPosition()).On = true;
                    Alarm.saveAlarm(mActivity, mAlarmList.get(alarmViewHolder.getPosition()));
                    NextAlarmMillis = Alarm.SetAlarmManager(mAlarmList.get(alarmViewHolder.getPosition()), mActivity);

                }
                // Long.MAX_VALUE from the scheduler selects the will-not-trigger message.
                showAlarmSetToast(NextAlarmMillis);
                // Rebinding redraws the icon and the label alpha (full or 0.5) from the new On
                // value, and through onBindViewHolder it also collapses the card.
                notifyItemChanged(alarmViewHolder.getPosition());
            }
        });


        alarmViewHolder.actionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Enters edit mode for the card's current index, which actionEdit turns into the
                // staged position i + 1.
                actionEdit(alarmViewHolder.getPosition(), alarmViewHolder);

            }
        });

        alarmViewHolder.confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(alarmViewHolder, alarmViewHolder.getPosition());
            }
        });

        alarmViewHolder.actionDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is captured now and used later, when the dialog is answered.
                discard(alarmViewHolder.getPosition(), alarmViewHolder);
            }
        });

        alarmViewHolder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel(alarmViewHolder.getPosition(), alarmViewHolder);
            }
        });

        alarmViewHolder.actionCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionCollapse(alarmViewHolder);
            }
        });


    }

    /**
     * Long.MAX_VALUE means the alarm will not fire, and that case shows a fixed message. Any other
     * value is a delay, shown with one minute (60000 ms) added before formatting. Both toasts use
     * the custom toast_layout view.
     */
    private void showAlarmSetToast(Long nextAlarmMillis) {
        if (nextAlarmMillis == Long.MAX_VALUE) {


            LayoutInflater inflater = mActivity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    (ViewGroup) mActivity.findViewById(R.id.toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(mActivity.getResources().getString(R.string.add_alarm_will_not_trigger_toast));


            Toast toast = new Toast(mActivity.getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } else {
            // Example: a delay of 7,319,000 ms plus 60,000 is 7,379,000 ms, which formats as 0
            // days, 2 hours and 2 minutes, so the day part is left out.
            String alarmSetText = alarmSetText(nextAlarmMillis + 60000);



            LayoutInflater inflater = mActivity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    (ViewGroup) mActivity.findViewById(R.id.toast_layout_root));


            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(mActivity.getResources().getString(R.string.add_alarm_will_trigger_toast) + alarmSetText);


            Toast toast = new Toast(mActivity.getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Splits a millisecond span into whole days, hours within the day and minutes within the hour,
     * each by floor division. Example: 93,780,000 ms gives 1 day, 26.05 h mod 24 = 2 h, and 1563
     * min mod 60 = 3 min.
     */
    private String alarmSetText(Long NextAlarmMillis) {

        Integer NextAlarmDay = (int) Math.floor(NextAlarmMillis.doubleValue() / (24 * 60 * 60 * 1000));
        Integer NextAlarmHour = (int) Math.floor(NextAlarmMillis.doubleValue() / (60 * 60 * 1000) % 24);
        Integer NextAlarmMinute = (int) Math.floor(NextAlarmMillis.doubleValue() / (60 * 1000) % 60);

        String alarmSetText = "";
        // The day part is added only for a nonzero day count, while hours and minutes are always
        // written, even when zero. Each count is passed to Globals.plural, and the result is
        // placed after the unit string.
        if (!NextAlarmDay.equals(0)) {
            alarmSetText += NextAlarmDay + mActivity.getResources().getString(R.string.add_alarm_speech_alarm_set_text_day)
                    + Globals.plural(NextAlarmDay) + mActivity.getResources().getString(R.string.add_alarm_speech_alarm_set_text_1);
        }

        alarmSetText += NextAlarmHour + mActivity.getResources().getString(R.string.add_alarm_speech_alarm_set_text_hour)
                + Globals.plural(NextAlarmHour) + mActivity.getResources().getString(R.string.add_alarm_speech_alarm_set_text_2)
                + NextAlarmMinute + mActivity.getResources().getString(R.string.add_alarm_speech_alarm_set_text_minute) +
                Globals.plural(NextAlarmMinute) + mActivity.getResources().getString(R.string.add_alarm_speech_alarm_set_text_3);
        return alarmSetText;
    }

    @Override
    public int getItemCount() {
        return mAlarmList.size();
    }

    /**
     * Colours the labels from the saved alarm's day array, not the staging, and dims them to alpha
     * 0.5 when the alarm is off. The click listeners toggle the staged day array and the label
     * colour, so a tap changes nothing saved until confirm.
     */
    private void initializeDayLabel(final int position, final ArrayList<TextView> DayTextView, final AlarmViewHolder alarmViewHolder) {
        boolean[] day = mAlarmList.get(position).day;
        Log.d("day", Arrays.toString(day));
        for (int i = 0; i < 7; i++) {
            final int j = i;
            DayTextView.get(j).setClickable(false);
            if (day[j]) {
                DayTextView.get(j).setTextColor(mActivity.getResources().getColor(R.color.primary_color));
            } else if (!day[j]) {
                DayTextView.get(j).setTextColor(mActivity.getResources().getColor(R.color.text_color_content));
            }

            if (mAlarmList.get(position).On) {
                DayTextView.get(j).setAlpha(1.0f);
            } else {
                DayTextView.get(j).setAlpha(0.5f);
            }

            DayTextView.get(j).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come before actionEdit has staged a day array are ignored.
                    if (alarmViewHolder.day != null) {
                        if (!alarmViewHolder.day[j]) {
                            DayTextView.get(j).setTextColor(mActivity.getResources().getColor(R.color.primary_color));
                            alarmViewHolder.day[j] = true;
                        } else if (alarmViewHolder.day[j]) {
                            DayTextView.get(j).setTextColor(mActivity.getResources().getColor(R.color.text_color_content));
                            alarmViewHolder.day[j] = false;

                        }
                    }
                }
            });
            // setOnClickListener makes a view clickable, so clicks are switched off again here;
            // only actionEdit turns them back on.
            DayTextView.get(j).setClickable(false);
        }
    }

    /**
     * Dims the label when the alarm is off and formats the saved time as HH:MM with zero-padding.
     * The text is left as it is when no hour is saved, and Minute is read whenever Hour is set.
     */
    private void initializeTimeLabel(int position, TextView timeLabel) {
        if (mAlarmList.get(position).On) {
            timeLabel.setAlpha(1.0f);
        } else {
            timeLabel.setAlpha(0.5f);
        }
        if (mAlarmList.get(position).Hour != null) {
            String selectedHourText = Integer.toString(mAlarmList.get(position).Hour);
            if (mAlarmList.get(position).Hour < 10) {
                selectedHourText = "0" + selectedHourText;
            }
            String selectedMinuteText = Integer.toString(mAlarmList.get(position).Minute);
            if (mAlarmList.get(position).Minute < 10) {
                selectedMinuteText = "0" + selectedMinuteText;
            }
            timeLabel.setText(selectedHourText + ":" + selectedMinuteText);
        }
    }



    /**
     * Cancelling an alarm that was never confirmed (no saved hour) removes its placeholder entry.
     * Otherwise the card collapses back to the saved values, and the staged edits are not used.
     */
    private void cancel(final int i, AlarmViewHolder alarmViewHolder) {

        KeyboardUtil.hideKeyboard(mActivity);

        if (mAlarmList.get(i).Hour == null){
            mAlarmList.remove(i);
            notifyItemRemoved(i);

        }else{
            actionCollapse(alarmViewHolder);
        }
    }

    /**
     * Deletes only after the user agrees in a dialog. The saved position is set to i + 1 before
     * the alarm is unscheduled and deleted. The list entry is removed last, so the cards below
     * move up.
     */
    private void discard(final int i, AlarmViewHolder alarmViewHolder) {

        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getResources().getString(R.string.add_alarm_delete_alarm_alert_title))
                .setMessage(mActivity.getResources().getString(R.string.add_alarm_delete_alarm_alert_content))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        Alarm mAlarm = mAlarmList.get(i);
                        mAlarm.position = i + 1;
                        Alarm.DeleteAlarmManager(mAlarm, mActivity);
                        Alarm.deleteAlarm(mActivity, mAlarm);

                        mAlarmList.remove(i);
                        notifyItemRemoved(i);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();


    }

    /**
     * Commits the staged values only when a time has been picked; otherwise a toast asks for one
     * and the card stays in edit mode. The new Alarm gets its own clone of the day array, so later
     * day taps on the holder cannot change it.
     */
    private void confirm(AlarmViewHolder alarmViewHolder, int i) {
        if(alarmViewHolder.Hour != null) {

            Alarm mAlarmTemp = new Alarm();
            mAlarmTemp.alarmID = alarmViewHolder.alarmID;
            mAlarmTemp.Hour = alarmViewHolder.Hour;
            mAlarmTemp.Minute= alarmViewHolder.Minute;
            mAlarmTemp.On = alarmViewHolder.On;
            mAlarmTemp.day = alarmViewHolder.day.clone();
            mAlarmTemp.repeat = alarmViewHolder.repeat;
            mAlarmTemp.position = alarmViewHolder.alarmPosition;

            Log.d("Alarm ID: ", ""+alarmViewHolder.alarmID);


            // alarmPosition is i + 1, so while the card is still at index i the size is at least
            // alarmPosition and the entry is replaced. The insert branch runs only when the list
            // has shrunk below that: size 2 with alarmPosition 3 inserts at index 2.
            if(mAlarmList.size() < alarmViewHolder.alarmPosition) {
                mAlarmList.add(i, mAlarmTemp);
            }else{
                mAlarmList.set(i, mAlarmTemp);
            }


            // Saving comes before scheduling, and scheduling reads the alarm back from the list
            // entry just stored.
            Alarm.saveAlarm(mActivity, mAlarmTemp);
            Long NextAlarmMillis = Alarm.SetAlarmManager(mAlarmList.get(i), mActivity);
            showAlarmSetToast(NextAlarmMillis);
            // Collapsing after the list update redraws the card from the new saved values, and the
            // notify then rebinds it.
            actionCollapse(alarmViewHolder);
            notifyItemChanged(i);
        }
        else{
            LayoutInflater inflater = mActivity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout,
                    (ViewGroup) mActivity.findViewById(R.id.toast_layout_root));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText("Please select alarm time.");

            Toast toast = new Toast(mActivity.getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }

    /**
     * Returns the card to its collapsed layout and redraws the labels from the saved alarm. Staged
     * values stay on the holder, but the next actionEdit overwrites them.
     */
    private void actionCollapse(AlarmViewHolder alarmViewHolder) {
        KeyboardUtil.hideKeyboard(mActivity);
        alarmViewHolder.alarmSwitch.setVisibility(View.VISIBLE);
        alarmViewHolder.timeLabel.setVisibility(View.VISIBLE);
        alarmViewHolder.timeLabelLarge.setVisibility(View.INVISIBLE);
        for (int j = 0; j < 7; j++) {
            // Collapsed day labels are 18 sp and do not respond to taps; actionEdit switches them
            // to 25 sp and clickable.
            alarmViewHolder.DayTextView.get(j).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            alarmViewHolder.DayTextView.get(j).setClickable(false);
        }

        if (mAlarmList.get(alarmViewHolder.getPosition()).repeat) {
            alarmViewHolder.dayLinearLayout.setVisibility(View.VISIBLE);
        } else {
            alarmViewHolder.dayLinearLayout.setVisibility(View.INVISIBLE);
        }

        initializeDayLabel(alarmViewHolder.getPosition(), alarmViewHolder.DayTextView, alarmViewHolder);
        initializeTimeLabel(alarmViewHolder.getPosition(), alarmViewHolder.timeLabel);

        alarmViewHolder.repeatAlarm.setVisibility(View.INVISIBLE);

        // At density 2.0 the day row gets a top margin of 190 px and side margins of 60 px.
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        int topMarginPixels = (int) (95 * scale + 0.5f);
        int leftRightMarginPixels = (int) (30 * scale + 0.5f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) alarmViewHolder.dayLinearLayout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.topMargin = topMarginPixels;
        params.leftMargin = leftRightMarginPixels;
        params.rightMargin = leftRightMarginPixels;

        alarmViewHolder.dayLinearLayout.setLayoutParams(params);

        alarmViewHolder.actionEdit.setVisibility(View.INVISIBLE);
        alarmViewHolder.actionDiscard.setVisibility(View.INVISIBLE);
        alarmViewHolder.actionCollapse.setVisibility(View.INVISIBLE);
        alarmViewHolder.confirm.setVisibility(View.INVISIBLE);
        alarmViewHolder.cancel.setVisibility(View.INVISIBLE);

        // This method and actionEdit both write the collapse button's top margin (135 dp here, 230
        // dp there), so each layout places it at its own height.
        FrameLayout.MarginLayoutParams collapseParams = (FrameLayout.MarginLayoutParams)alarmViewHolder.actionCollapse.getLayoutParams();

        int pixels = (int) (135 * mScale + 0.5f);
        collapseParams.topMargin = pixels;
        alarmViewHolder.actionCollapse.setLayoutParams(collapseParams);

        // A repeating alarm's card is taller (160 dp against 135 dp) while its day row is visible.
        // The card then becomes tappable again so it can expand.
        if(mAlarmList.get(alarmViewHolder.getPosition()).repeat){
            pixels = (int) (160 * mScale + 0.5f);
        }else {
            pixels = (int) (135 * mScale + 0.5f);
        }

        alarmViewHolder.cv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));
        alarmViewHolder.cv.setClickable(true);
    }

    /**
     * Enters edit mode for index i by copying the saved alarm into the holder's staging and
     * switching the card to its editing layout. The day array is cloned, so day taps do not touch
     * the saved alarm before confirm.
     */
    private void actionEdit(final int i, AlarmViewHolder alarmViewHolder) {

        System.out.println(""+i);

        alarmViewHolder.cv.setClickable(false);


            // alarmID 0, the placeholder value set in onBindViewHolder, gets a fresh id from
            // getAlarmID, and any other id is kept.
            if (mAlarmList.get(i).alarmID == 0) {
                alarmViewHolder.alarmID = getAlarmID(mAlarmList);
            } else {
                alarmViewHolder.alarmID = mAlarmList.get(i).alarmID;
            }
            alarmViewHolder.Hour = mAlarmList.get(i).Hour;
            alarmViewHolder.Minute = mAlarmList.get(i).Minute;
            alarmViewHolder.On = mAlarmList.get(i).On;
            alarmViewHolder.day = mAlarmList.get(i).day.clone();
            alarmViewHolder.repeat = mAlarmList.get(i).repeat;
            // The saved position is the index + 1, and confirm uses it both as the stored position
            // and to choose between insert and replace.
            alarmViewHolder.alarmPosition = i + 1;


        alarmViewHolder.timeLabelLarge.setVisibility(View.VISIBLE);
        if (mAlarmList.get(i).Hour != null) {
            String selectedHourText = Integer.toString(mAlarmList.get(i).Hour);
            if (mAlarmList.get(i).Hour < 10) {
                selectedHourText = "0" + selectedHourText;
            }
            String selectedMinuteText = Integer.toString(mAlarmList.get(i).Minute);
            if (mAlarmList.get(i).Minute < 10) {
                selectedMinuteText = "0" + selectedMinuteText;
            }
            alarmViewHolder.timeLabelLarge.setText(selectedHourText + ":" + selectedMinuteText);
        } else {
            // With no saved time the large label shows a placeholder string instead.
            alarmViewHolder.timeLabelLarge.setText(mActivity.getResources().getString(R.string.add_alarm_empty_time));
        }


        alarmViewHolder.alarmSwitch.setVisibility(View.INVISIBLE);
        alarmViewHolder.timeLabel.setVisibility(View.INVISIBLE);
        for (int j = 0; j < 7; j++) {
            alarmViewHolder.DayTextView.get(j).setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            alarmViewHolder.DayTextView.get(j).setClickable(true);
        }


        // setChecked fires the repeat listener when it changes the state, and that listener
        // colours the day labels from the staged day array, so the array must be staged before
        // this point.
        if (mAlarmList.get(i).repeat) {
            alarmViewHolder.dayLinearLayout.setVisibility(View.VISIBLE);
            alarmViewHolder.repeatAlarm.setChecked(true);
        } else {
            alarmViewHolder.dayLinearLayout.setVisibility(View.INVISIBLE);
            alarmViewHolder.repeatAlarm.setChecked(false);
        }
        alarmViewHolder.repeatAlarm.setVisibility(View.VISIBLE);

        final float scale = mActivity.getResources().getDisplayMetrics().density;
        // In the editing layout the day row sits lower than in the collapsed one (180 dp against
        // 95 dp).
        int topMarginPixels = (int) (180 * scale + 0.5f);
        int leftRightMarginPixels = (int) (30 * scale + 0.5f);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) alarmViewHolder.dayLinearLayout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.topMargin = topMarginPixels;
        params.leftMargin = leftRightMarginPixels;
        params.rightMargin = leftRightMarginPixels;

        alarmViewHolder.dayLinearLayout.setLayoutParams(params);

        alarmViewHolder.actionEdit.setVisibility(View.INVISIBLE);
        alarmViewHolder.actionDiscard.setVisibility(View.INVISIBLE);

        FrameLayout.MarginLayoutParams collapseParams = (FrameLayout.MarginLayoutParams)alarmViewHolder.actionCollapse.getLayoutParams();

        int pixels = (int) (230 * mScale + 0.5f);
        collapseParams.topMargin = pixels;
        alarmViewHolder.actionCollapse.setLayoutParams(collapseParams);

        // The editing card is 285 dp tall, which is 570 px at density 2.0.
        pixels = (int) (285 * mScale + 0.5f);

        alarmViewHolder.cv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels));

        alarmViewHolder.confirm.setVisibility(View.VISIBLE);
        alarmViewHolder.cancel.setVisibility(View.VISIBLE);
    }


}
