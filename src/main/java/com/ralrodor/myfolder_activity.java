/*
 * Builds two parallel lists, rows for the adapter and files for the book behind each row, so one
 * position indexes both. A row's count is the number of non-blank lines, read once in addRow.
 * current records the row last opened or edited. setWordCount is a static mailbox filled from
 * outside; showWordCount, run on resume and on a list result, copies it into row current and
 * empties it. Request codes are 1 for the word list, 2 for editing and 3 for downloads.
 */
package com.ralrodor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.dict.AppUtils;
import app.dictionary.Dictionary;

import com.dorvaren.R;
import com.dorvaren.drive_storage_activity;
import com.dorvaren.editUserGroup_activity;
import com.dorvaren.explain_activity;

/**
 * Lists the word books (folder "user_classify", read through ClassifyStore) or the files of the
 * user's folder ("myfolder") with their word counts. A tap opens a book as a list, a long tap
 * edits it; the count of the book last opened follows what those screens report. Word books
 * downloaded from the book list are registered here.
 */
public class myfolder_activity extends Activity
{
    /**
     * -1 means no count is waiting; any value of 0 or more is taken once by showWordCount.
     */
    private static int wordCount = -1;
    private final List<File> files = new ArrayList<File>();
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    private SimpleAdapter adapter;
    /**
     * Position of the row last opened or edited, -1 until then; the previous/next step in
     * onActivityResult starts from it.
     */
    private int current = -1;

    public static void setWordCount(int count)
    {
        wordCount = count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_folder);
        Dictionary.getInstance().init(this, null);
        Intent intent = getIntent();
        ((TextView)findViewById(R.id.ItemTitle)).setText(intent.getStringExtra("title"));
        findViewById(R.id.ivBack2Main).setOnClickListener(v -> finish());

        View download = findViewById(R.id.btnDownload);
        // Request code 3 brings the chosen names back to onActivityResult.
        download.setOnClickListener(v -> startActivityForResult(new Intent(this, drive_storage_activity.class), 3));
        if (intent.getBooleanExtra("wordfolder", false))
        {
            download.setVisibility(View.VISIBLE);
            ClassifyStore store = new ClassifyStore();
            ArrayList<String> names = store.getBookNames();
            // Names and files are paired by index, so getBookNames and getBookFile must list books
            // in the same order.
            for (int i = 0; i < names.size(); ++i)
            {
                addRow(names.get(i), store.getBookFile(i));
            }
        }
        else
        {
            FolderData data = new FolderData();
            if (!data.isReady()) data.init(this);
            // listFiles gives null for a missing or unreadable folder, which leaves the list
            // empty; subfolders get no row.
            File[] list = (FolderData.folder != null) ? FolderData.folder.listFiles() : null;
            if (list != null)
            {
                for (File file : list)
                {
                    if (file.isFile()) addRow(file.getName(), file);
                }
            }
        }
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"name", "count"}, new int[] {android.R.id.text1, android.R.id.text2});
        ListView listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openBook(position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> editBook(position));
    }

    private void addRow(String name, File file)
    {
        // A file that fails to open keeps a count of 0 and still gets a row, so rows and files
        // stay the same length.
        int count = 0;
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Example: lines "a", "", "  " and "b" give a count of 2.
                if (line.trim().length() > 0) ++count;
            }
            reader.close();
        }
        catch (Exception e) {}
        Map<String, String> row = new HashMap<String, String>();
        row.put("name", name);
        row.put("count", String.valueOf(count));
        rows.add(row);
        files.add(file);
    }

    private void openBook(int position)
    {
        current = position;
        File file = files.get(position);
        Dictionary.getInstance().loadFileWithoutExt(file);
        HashMap<String, Object> obj = new HashMap<String, Object>();
        obj.put("ItemName", "user_classify");
        obj.put("ItemInfo", rows.get(position).get("name"));
        obj.put("filepath", file.getAbsolutePath());
        obj.put("editable", "1");
        obj.put("LoadWord", "1");
        Intent intent = new Intent(this, explain_activity.class);
        intent.putExtra("HashObject", obj);
        // Request code 1: the result may ask for the neighbouring book.
        startActivityForResult(intent, 1);
    }

    private boolean editBook(int position)
    {
        current = position;
        Intent intent = new Intent(this, editUserGroup_activity.class);
        intent.putExtra("a_file", files.get(position).getAbsolutePath());
        intent.putExtra("title", rows.get(position).get("name"));
        // Code 2 has no case in onActivityResult; a count set meanwhile is picked up by
        // showWordCount in onResume.
        startActivityForResult(intent, 2);
        return(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Downloaded books are registered as word books, then the list is read again.
        if (requestCode == 3 && resultCode == RESULT_OK && data != null)
        {
            for (String name : data.getStringArrayListExtra("RESULT_SELECT"))
            {
                // Each selected name is registered with the file of that name in the user classify
                // directory.
                new ClassifyStore().addBook(name, new File(AppUtils.getUserClassifyDir(this, true), name));
            }
            // Rebuilds the screen, so onCreate reads the book list again, new entries included.
            recreate();
        }
        // The list screen asks for the previous (1) or next (2) book through command_pos.
        else if (requestCode == 1 && resultCode == RESULT_OK && data != null)
        {
            // Done before openBook moves current, so the reported count lands in the row that was
            // shown.
            showWordCount();
            // Example: with current 4, command_pos 1 opens row 3; any other value, a missing extra
            // (0) included, opens row 5; a position out of range opens nothing.
            int next = current + (data.getIntExtra("command_pos", 0) == 1 ? -1 : 1);
            if (next >= 0 && next < files.size()) openBook(next);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showWordCount();
    }

    /** Writes the count the list screen reported into the row of the book it showed, once. */
    private void showWordCount()
    {
        if (wordCount >= 0 && current >= 0)
        {
            rows.get(current).put("count", String.valueOf(wordCount));
            adapter.notifyDataSetChanged();
        }
        // Cleared even when no row is selected, so a stale count cannot land on a later row.
        wordCount = -1;
    }
}
