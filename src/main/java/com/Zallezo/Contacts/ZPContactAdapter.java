/*
 * Backs a list of contacts straight from a contacts Cursor, showing each row's display name with a
 * checkbox and supplying section letters for fast scrolling. setCursor walks the new cursor once
 * to build the section letters and each row's letter, then closes the previous cursor and
 * refreshes the list. getView reads rows by position and asks LookupKeyInterface for the checked
 * state, while a tap on a row or its checkbox goes through toggleSelection to SelectionCallback.
 * The section methods only read the tables that setCursor built.
 */
package com.Zallezo.Contacts;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.Zallezo.Contacts.ZPContactManager.ZPContactsQuery;
import com.Zallezo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZPContactAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * First cursor position for each section letter, filled by setCursor.
     */
    private Map<Character, Integer> mCharacterMapIndex;
    /**
     * Section letter of each cursor row, indexed by position.
     */
    private List<Character> mCharacterList;
    /**
     * Section letters in order of first appearance in the cursor, not alphabetical.
     */
    private Character[] mSections;
    private Cursor mCursor;
    private Context mContext;
    private SelectionCallback mSelectionCallback;
    private LookupKeyInterface mLookupKeyInterface;

    public ZPContactAdapter(Context context, SelectionCallback callback, final LookupKeyInterface lookupKeyInterface) {
        mContext = context;
        mSelectionCallback = callback;
        mLookupKeyInterface = lookupKeyInterface;
    }

    public void setCursor(final Cursor cursor) {
        Map<Character, Integer> indexMap = new HashMap<>();
        List<Character> characterList = new ArrayList<>();
        if (cursor != null) {
            int index = 0;
            // The cursor is read forward from its current position; getView later uses
            // moveToPosition, so the position left here doesn't affect row display.
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ZPContactsQuery.COLUMN_DISPLAY_NAME_PRIMARY));
                // Letter bucketing, e.g. "alice" becomes 'A', "7 Eleven" gives '#', "(x" is below
                // 'A' and gives '*', and "_x" falls between 'Z' and 'a' and also gives '*'.
                Character c = name.toUpperCase().charAt(0);
                if (Character.isDigit(c) || '#' == c) {
                    c = '#';
                } else if (c < 'A' || c > 'z') {
                    c = '*';
                } else if (c > 'Z' && c < 'a') {
                    c = '*';
                }
                // Only the first row with a letter is recorded, so each letter maps to where its
                // run starts.
                if (!indexMap.containsKey(c)) {
                    indexMap.put(c, index);
                }
                characterList.add(c);
                index++;
            }
            Set<Character> sectionLetters = indexMap.keySet();
            final Map<Character, Integer> finalIndexMap = indexMap;
            ArrayList<Character> sectionList = new ArrayList<Character>(sectionLetters);
            // Sorting by first index keeps sections in cursor order; rows Bob, Ann, Bea give B→0
            // and A→1, so the sections are [B, A].
            Collections.sort(sectionList, new Comparator<Character>() {
                @Override
                public int compare(Character lhs, Character rhs) {
                    return finalIndexMap.get(lhs).compareTo(finalIndexMap.get(rhs));
                }
            });
            Character[] sections = new Character[sectionList.size()];
            sectionList.toArray(sections);
            mSections = sections;
            mCharacterMapIndex = indexMap;
            mCharacterList = characterList;
        }

        // The previous cursor is closed before being replaced; the new one stays open until the
        // next setCursor.
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * Items aren't exposed through the adapter; rows are read from the cursor in getView.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        ContactHolder holder;
        View rowView;

        if (contentView == null) {
            // If it's null we should inflate
            holder = new ContactHolder();
            LayoutInflater inflater =  (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.zp_contact_item, parent, false);

            // Now we set a reference back to our view holder
            holder.nameView = (TextView) rowView.findViewById(R.id.displayName);
            holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
            rowView.setTag(holder);
        } else {
            // If it isn't null we recycle
            holder = (ContactHolder) contentView.getTag();
            rowView = contentView;
        }

        // Rows are fetched by position on every bind, so the cursor must still be open.
        mCursor.moveToPosition(position);

        final String displayName = mCursor.getString(mCursor.getColumnIndex(ZPContactsQuery.COLUMN_DISPLAY_NAME_PRIMARY));
        final String lookupKey = mCursor.getString(mCursor.getColumnIndex(ZPContactsQuery.COLUMN_LOOKUP_KEY));

        holder.nameView.setText(displayName);

        // The checked state is set both ways because a recycled row still carries the previous
        // contact's state.
        if (mLookupKeyInterface.isContactSelected(lookupKey)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        // Listeners are replaced on every bind so a recycled row toggles its new position, not the
        // one it first showed.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            int clickedPosition = position;

            @Override
            public void onClick(View v) {
                toggleSelection(mCursor, clickedPosition);
            }
        });
        rowView.setOnClickListener(new View.OnClickListener() {
            int clickedPosition = position;

            @Override
            public void onClick(View v) {
                toggleSelection(mCursor, clickedPosition);
            }
        });
        return rowView;
    }

    /**
     * Flips selection for the row using the state LookupKeyInterface reports, then redraws so each
     * checkbox re-reads isContactSelected; the visible check only changes if the callback changes
     * what isContactSelected returns.
     */
    private void toggleSelection(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        String lookupKey = cursor.getString(cursor.getColumnIndex(ZPContactsQuery.COLUMN_LOOKUP_KEY));
        if (mLookupKeyInterface.isContactSelected(lookupKey)) {
            mSelectionCallback.onContactUnselected(lookupKey);
        } else {
            mSelectionCallback.onContactSelected(lookupKey);
        }
        notifyDataSetChanged();
    }

    @Override
    public Object[] getSections() {
        // An empty array is returned before any non-null cursor has been set.
        return mSections == null ? new Object[0] : mSections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Unset tables or out-of-range sections map to the top of the list, position 0.
        if (mCharacterMapIndex == null || mSections == null || mSections.length <= section ||
                !mCharacterMapIndex.containsKey(mSections[section])) {
            return 0;
        }
        return mCharacterMapIndex.get(mSections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Finds the row's letter and counts the sections before it; with sections [B, A] from rows
        // Bob, Ann, Bea, position 2 gives 'B' and so section 0. Out-of-range positions or unset
        // tables give 0.
        if (mSections == null || mCharacterList == null || mCharacterList.size() <= position) {
            return 0;
        }
        int count = 0;
        List asList = Arrays.asList(mSections);
        if (!asList.contains(mCharacterList.get(position))) {
            return 0;
        } else {
            Iterator itr = asList.iterator();
            while (itr.hasNext() && (Character) itr.next() != mCharacterList.get(position)) {
                count++;
            }
            return count;
        }
    }

    /**
     * Told which lookup key to select or unselect when a row is tapped.
     */
    public interface SelectionCallback {
        void onContactSelected(String lookupKey);
        void onContactUnselected(String lookupKey);
    }

    /**
     * Source of selection state; only isContactSelected is called in this adapter.
     */
    public interface LookupKeyInterface {
        Set<String> getSelectedContactLookupKeys();
        boolean isContactSelected(String lookupKey);
    }


    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    private class ContactHolder {
        TextView nameView;
        CheckBox checkBox;
    }
}
