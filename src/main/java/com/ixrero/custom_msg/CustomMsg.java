/*
 * Persists a list of title/content entries as one serialized ArrayList in customMsgList.dat under
 * the app's files directory. Each method reads the whole list, changes it in memory and writes all
 * of it back, and no state is kept between calls. When the file is first created, index 0 gets a
 * placeholder whose fields are all null. As a result, an entry's position is its index in the
 * file, and callers pass the adapter index plus one. I/O and class errors are printed rather than
 * thrown, so callers get no signal that a read, save or delete failed.
 */
package com.ixrero.custom_msg;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * Callers set the public fields directly. position is a boxed Integer so the placeholder can hold
 * null, and it is unboxed wherever it is compared or used as an index.
 */
public class CustomMsg implements Serializable {
    public String title;
    public String content;
    public Integer position;
    public boolean disable;
    /**
     * A fixed serialVersionUID keeps previously written files readable after compatible changes to
     * the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Returns the stored list and creates the file holding only the placeholder on first use. If
     * the read fails, the result is whatever list was built before it: the one-placeholder list
     * when the file was just created here, otherwise an empty list.
     */
    public static ArrayList<CustomMsg> loadReminders(Context mContext) {
        ArrayList<CustomMsg> ReminderList = new ArrayList<>();
        CustomMsg NullReminder = new CustomMsg();
        NullReminder.title = null;
        NullReminder.content = null;
        NullReminder.position = null;
        String filePath = mContext.getFilesDir().getPath().toString() +
                "/customMsgList.dat";

        File Reminderlistdat = new File(filePath);
        if (!Reminderlistdat.exists()) {
            try {
                Reminderlistdat.createNewFile();

                FileOutputStream fos = new FileOutputStream(filePath);
                ObjectOutputStream oos = new ObjectOutputStream(fos);

                // The placeholder goes in first, so stored positions of real entries start at 1.
                ReminderList.add(NullReminder);

                oos.writeObject(ReminderList);
                oos.flush();
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (Reminderlistdat.exists()) {
                try (FileInputStream fis = new FileInputStream(filePath)) {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // The cast is unchecked. The object in the stream is assumed to be the list
                    // these methods write.
                    ReminderList = (ArrayList<CustomMsg>) ois.readObject();
                    ois.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return ReminderList;
    }

    /**
     * Stores mReminder at index mReminder.position, which must be non-null. A position at or past
     * the end is inserted; otherwise it overwrites the entry there. Example: with the file holding
     * [placeholder, A, B] (size 3), position 3 is appended as the fourth entry, and position 2
     * replaces B.
     */
    public static void saveReminder(Context context, CustomMsg mReminder) {
        ArrayList<CustomMsg> ReminderList = new ArrayList<>();
        CustomMsg NullReminder = new CustomMsg();
        NullReminder.title = null;
        NullReminder.content = null;
        NullReminder.position = null;
        String filePath = context.getFilesDir().getPath().toString() +
                "/customMsgList.dat";

        File Reminderlistdat = new File(filePath);
        // Creates the same placeholder-only file as loadReminders, so the read below always finds
        // a list.
        if (!Reminderlistdat.exists()) {
            try {
                Reminderlistdat.createNewFile();

                FileOutputStream fos = new FileOutputStream(filePath);
                ObjectOutputStream oos = new ObjectOutputStream(fos);

                ReminderList.add(NullReminder);

                oos.writeObject(ReminderList);
                oos.flush();
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (FileInputStream fis = new FileInputStream(filePath)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            ReminderList = (ArrayList<CustomMsg>) ois.readObject();

            if (ReminderList.size() <= mReminder.position) {
                ReminderList.add(mReminder.position, mReminder);
            } else {
                ReminderList.set(mReminder.position, mReminder);
            }
            ois.close();

            // Opening the file for output truncates it, so the whole list is rewritten.
            FileOutputStream fos = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(ReminderList);
            oos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the entry at mCustomMsg.position and shifts the position of every later entry down
     * by one, so each still matches its index. Example: [placeholder, A(1), B(2), C(3)] with
     * position 2 leaves [placeholder, A(1), C(2)]. Only the argument's position is read. If the
     * file does not exist, the error is printed and nothing changes.
     */
    public static void deleteReminder(Context context,
                                      CustomMsg mCustomMsg) {
        String filePath = context.getFilesDir().getPath().toString() +
                "/customMsgList.dat";
        ArrayList<CustomMsg> ReminderList = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(filePath)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            ReminderList = (ArrayList<CustomMsg>) ois.readObject();

            ReminderList.remove(mCustomMsg.position.intValue());
            // The loop starts at the removed index, because the entry that followed it now sits
            // there.
            for (int i = mCustomMsg.position; i < ReminderList.size(); i++) {
                CustomMsg msg = ReminderList.get(i);
                msg.position = msg.position - 1;
            }

            ois.close();

            FileOutputStream fos = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(ReminderList);
            oos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
