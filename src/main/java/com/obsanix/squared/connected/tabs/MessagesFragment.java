/*
 * Lists the current school's message threads, switching between active and archived threads
 * through an options menu item and the static showArchived flag. Typing three or more characters
 * in the search box replaces the thread list with individual messages whose text matches.
 * LoadMessages and getSearchResults both refill the shared messages list, build a new
 * MessageAdapter and call setupRecyclerView to bind it. A swipe flips a thread's archived state in
 * the database and offers UNDO. dataBase is assigned in onResume and must be set before any load,
 * search or swipe.
 */
package com.obsanix.squared.connected.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.obsanix.squared.connected.R;
import com.obsanix.squared.connected.adapters.MessageAdapter;
import com.obsanix.squared.connected.messages.ShowMessageFragment;
import com.obsanix.squared.connected.utils.DataBaseManager;
import com.obsanix.squared.connected.utils.Messages;
import com.obsanix.squared.connected.utils.SwipeToArchiveCallback;
import com.obsanix.squared.connected.utils.UpdateActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sqlcipher.Cursor;

public class MessagesFragment extends Fragment implements SearchView.OnQueryTextListener
{
    /**
     * Static, so its value is shared by every instance. It selects which threads LoadMessages
     * queries and is the flag passed to setArchived on a swipe. onResume resets it to false.
     */
    public static boolean showArchived;
    /**
     * A single list instance is reused by every load and search. Each new adapter is built over
     * it, and UNDO inserts straight back into it.
     */
    private final List<Messages> messages = new ArrayList<>();
    private MessageAdapter mAdapter;
    private ItemTouchHelper itemTouchhelper;
    private DataBaseManager dataBase;
    /**
     * Holds only the most recently swiped item, and it is read at the moment an UNDO is clicked.
     */
    private Messages mRecentlyDeletedItem;

    public MessagesFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Needed for onCreateOptionsMenu to be called, which adds the archive toggle item.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.messages_layout, container, false);
        SearchView myView = rootView.findViewById(R.id.search);
        myView.setOnQueryTextListener(this);
        myView.setOnCloseListener(new SearchView.OnCloseListener() 
        {
            @Override
            public boolean onClose() 
            {
                // Closing the search reloads the thread list to replace any search results.
                // Returning false lets the SearchView carry out its default close.
                LoadMessages();
                return false;
            }
        });
        return rootView;
    }

    /**
     * Binds the current mAdapter to the recycler view and installs a fresh swipe handler. It is
     * called at the end of every load and search, because each of them creates a new adapter.
     */
    private void setupRecyclerView()
    {
        RecyclerView recyclerView = Objects.requireNonNull(getActivity()).findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);

        SwipeToArchiveCallback swipeHandler = new SwipeToArchiveCallback(getActivity()) 
        {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
            {
                final int position = viewHolder.getAdapterPosition();
                // The thread ID is captured so the UNDO handlers reverse the change on the same
                // thread. The swipe passes the current showArchived value to setArchived, and each
                // UNDO passes the opposite value.
                final String thread = messages.get(position).getMessageID();

                // Archive or unarchive the thread
                dataBase.setArchived(thread,showArchived);

                // Hide message
                mRecentlyDeletedItem = messages.get(position);
                // The swiped row leaves the list on screen at once. It was saved above so that
                // UNDO can restore it.
                mAdapter.removeItem(position);

                // The snackbar wording follows the current view: in the archived view a swipe
                // unarchives, and in the active view it archives.
                if (showArchived)
                {
                    Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).findViewById(R.id.tab3_baseFragment), "Message unarchived", Snackbar.LENGTH_LONG)
                            .setActionTextColor(getResources().getColor(R.color.undo))
                            .setAction("UNDO", new View.OnClickListener() 
                            {
                                @Override
                                public void onClick(View view) 
                                {
                                    // Add the message back.
                                    messages.add(position, mRecentlyDeletedItem);
                                    // Inserting at the captured position and notifying the adapter
                                    // puts the row back where it was. For example, swiping row 2
                                    // and pressing UNDO restores it at row 2.
                                    mAdapter.notifyItemInserted(position);

                                    // Revert the archive change
                                    dataBase.setArchived(thread,false);
                                }
                            });
                    snackbar.show();
                }
                else
                {
                    Snackbar snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).findViewById(R.id.tab3_baseFragment), "Message archived", Snackbar.LENGTH_LONG)
                            .setActionTextColor(getResources().getColor(R.color.undo))
                            .setAction("UNDO", new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view) 
                                {
                                    // Add the message back.
                                    messages.add(position, mRecentlyDeletedItem);
                                    mAdapter.notifyItemInserted(position);

                                    // Revert the archive change
                                    dataBase.setArchived(thread,true);
                                }
                            });
                    snackbar.show();
                }
            }
        };

        // The helper of an earlier load is taken off first, so one swipe runs one handler.
        if (itemTouchhelper != null) itemTouchhelper.attachToRecyclerView(null);
        itemTouchhelper = new ItemTouchHelper(swipeHandler);
        // Attaching the helper enables left and right swipe gestures on this recycler view,
        // handled by the callback above.
        itemTouchhelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflates the menu that holds the archive_messages toggle item.
        inflater.inflate(R.menu.messages_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        UpdateActionBar updateActionBar = new UpdateActionBar(getActivity());

        // Toggling changes the flag, the item's icon and the title together, then reloads the list
        // under the new filter. Any other menu item falls through to the superclass.
        if (id == R.id.archive_messages)
        {
            if (showArchived)
            {
                updateActionBar.setTitle("   MESSAGES");
                showArchived = false;
                item.setIcon(ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), R.drawable.package_down));
                LoadMessages();
            }
            else
            {
                showArchived = true;
                item.setIcon(ContextCompat.getDrawable(Objects.requireNonNull(getActivity()), R.drawable.package_up));
                updateActionBar.setTitle("   ARCHIVED");
                LoadMessages();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the thread list for the current school from MessageSenders, newest lastMessageTS
     * first. It reads rows with active '1' normally and active '0' when showArchived is set, then
     * attaches a new adapter.
     */
    private void LoadMessages()
    {
        // Clear the list
        messages.clear();

        // Setup query for get messages 
        String queryActive = "select displayName,lastMessage,threadID,lastMessageTS,schoolID from MessageSenders WHERE active = '1' and schoolID = ? order by lastMessageTS DESC";
        String queryArchived = "select displayName,lastMessage,threadID,lastMessageTS,schoolID from MessageSenders WHERE active = '0' and schoolID = ? order by lastMessageTS DESC";

        // Fetch current School ID
        String schoolID = dataBase.getCurrentID();
        
        Cursor cursor;
        if (showArchived)
        {
            cursor = dataBase.select(queryArchived, new String[]{schoolID});
        }
        else
        {
            cursor = dataBase.select(queryActive, new String[]{schoolID});
        }

        // moveToFirst returns false on an empty result. In that case the list stays empty, but the
        // adapter and recycler view are still set up below.
        if (cursor.moveToFirst()) 
        {
            do
            {
                // Get the school name for this message
                String fromSchoolID = cursor.getString(cursor.getColumnIndex("schoolID"));
                // Each row triggers its own SchoolSetting query to turn the school ID into a
                // display name.
                String schoolName = getSchoolName(fromSchoolID);

                Messages message = new Messages();
                message.setName(cursor.getString(cursor.getColumnIndex("displayName")));
                message.setSchool(schoolName);
                message.setMessage(cursor.getString(cursor.getColumnIndex("lastMessage")));
                // The number of unread incoming messages in the thread. 0 means nothing is unread.
                message.setUnreadCount(CountUnread(cursor.getString(cursor.getColumnIndex("threadID"))));
                message.setMessageID(cursor.getString(cursor.getColumnIndex("threadID")));

                messages.add(message);
            }
            while(cursor.moveToNext());
        }
        
        // The cursor is closed before the adapter is built, because every value has already been
        // copied into Messages objects.
        cursor.close();

        // Load the data into the list
        mAdapter = new MessageAdapter(messages, new MessageAdapter.OnItemClickListener() 
        {
            @Override
            public void onItemClick(Messages item)
            {
                Fragment loadFragment = new ShowMessageFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = Objects.requireNonNull(fragmentManager).beginTransaction();
                // The thread ID is used as the fragment tag, and the message screen is added to
                // the back stack so Back returns to this list.
                transaction.replace(R.id.tab3_baseFragment,loadFragment,item.getMessageID());
                transaction.addToBackStack("ShowMessageFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                // Data to be passed to fragment
                Bundle args = new Bundle();
                // threadID is passed as fromNumber, the same Messages column that CountUnread
                // filters on.
                args.putString("fromNumber",item.getMessageID());
                args.putString("fromName",item.getName());

                loadFragment.setArguments(args);
                transaction.commit();
            }
        });
        // Rebinding is required because the old adapter and the swipe handler that referenced it
        // are now stale.
        setupRecyclerView();
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        UpdateActionBar updateActionBar = new UpdateActionBar(getActivity());
        updateActionBar.setTitle("Messages");

        // Hide the menu button
        updateActionBar.hideMenu();

        // Set the showArchived flag to false
        dataBase = DataBaseManager.getInstance(getActivity());
        // Resetting here means that returning to this tab always starts in the active view.
        showArchived = false;

        try
        {
            // Any exception thrown during loading is swallowed, so the list is left as it was.
            LoadMessages();
        }
        catch(Exception e)
        {
            // No messages - leave it blank.
        }
    }

    /**
     * Counts active, incoming messages, meaning fromName is not 'me', that have status new and
     * whose fromNumber equals the given thread ID. A count query returns one row, so the zero
     * default only applies if no row comes back.
     */
    private Integer  CountUnread(String messageID)
    {
        Cursor cursor = dataBase.select("select count(*) as total from Messages WHERE active = '1' and fromName != 'me' and MessageStatus = 'new' and fromNumber = ?",new String[]{messageID});
        int total = 0;

        if (cursor.moveToFirst())
        {
            total = (cursor.getInt(cursor.getColumnIndex("total")));
        }
        cursor.close();

        return total;
    }

    /**
     * Looks up the school's display name and returns the literal "Blank" when no SchoolSetting row
     * matches the ID.
     */
    private String getSchoolName(String schoolID)
    {
        Cursor cursor = dataBase.select("select SchoolName from SchoolSetting where SchoolID = ?",new String[]{schoolID});
        String result = "Blank";

        if (cursor.moveToFirst()) 
        {
            result = cursor.getString(cursor.getColumnIndex("SchoolName"));
        }
        cursor.close();

        return result;
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        // Returning false leaves submit handling to the SearchView. Results are already updated on
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query)
    {
        // A search starts at three characters: "ab" leaves the current list and "abc" runs a
        // search. Deleting back below three characters does not restore the threads; closing the
        // search does.
        if (query.length() > 2)
        {
            getSearchResults(query);
        }

        return false;
    }

    private void getSearchResults(String query)
    {
        // Clear the list
        messages.clear();

        // Fetch current School ID
        String schoolID = dataBase.getCurrentID();
        // Wrapping the term in % makes LIKE match it anywhere in messageContents, so "bus" matches
        // "the bus is late". The term goes in as a bound argument.
        query = "%" + query + "%";
        // Unlike LoadMessages, this query has no active filter, so messages from both active and
        // archived threads can match. Results are ordered newest ts first.
        String queryString = "select schoolID, fromName, messageContents, messageID, fromNumber from Messages where schoolID = ? and messageContents like ? order by ts DESC";
        Cursor cursor = dataBase.select(queryString,new String[]{schoolID,query});

        if (cursor.moveToFirst()) 
        {
            do
            {
                // Get the school name for this message
                String fromSchoolID = cursor.getString(cursor.getColumnIndex("schoolID"));
                String schoolName = getSchoolName(fromSchoolID);

                Messages message = new Messages();
                message.setName(cursor.getString(cursor.getColumnIndex("fromName")));
                message.setSchool(schoolName);
                message.setMessage(cursor.getString(cursor.getColumnIndex("messageContents")));
                // fromNumber becomes the item's ID, so a tap opens the message's thread by the
                // same key the thread list passes.
                message.setMessageID(cursor.getString(cursor.getColumnIndex("fromNumber")));
                // -1 marks a search result row, which is distinct from 0, meaning a thread with
                // nothing unread.
                message.setUnreadCount(-1);
                messages.add(message);
            }
            while(cursor.moveToNext());
        }

        cursor.close();

        // Load the data into the list
        mAdapter = new MessageAdapter(messages, new MessageAdapter.OnItemClickListener() 
        {
            @Override
            public void onItemClick(Messages item)
            {
                Fragment loadFragment = new ShowMessageFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = Objects.requireNonNull(fragmentManager).beginTransaction();
                // The fragment tag and back-stack entry match those used by the thread list's tap
                // handler.
                transaction.replace(R.id.tab3_baseFragment,loadFragment,item.getMessageID());
                transaction.addToBackStack("ShowMessageFragment");

                // Data to be passed to fragment
                Bundle args = new Bundle();
                args.putString("fromNumber",item.getMessageID());
                args.putString("fromName",item.getName());

                loadFragment.setArguments(args);
                transaction.commit();
            }
        });
        // As in LoadMessages, the new adapter must be bound and the swipe helper replaced so
        // swipes act on the search results.
        setupRecyclerView();
    }
}
