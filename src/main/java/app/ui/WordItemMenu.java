/*
 * Shows an action menu for one dictionary entry, a map keyed by "Ch", "En", "UsI", "USER", "Pk",
 * "Mk" and "ID", and runs the chosen action: web search, opening or creating a note, copying into
 * a word book, editing or deleting. showMenu or showFolderPicker stores the entry in word, and
 * every handler then reads that field; saveEdit also changes the map in place and reports the
 * result through EditListener. setEditOptions and setDeleteListener control which menu items
 * appear and supply the listeners those items call. When anchorView is set, started activities get
 * FLAG_ACTIVITY_NEW_TASK and dialogs built with create() get an overlay window type. markIndex is
 * shared by the classify dialog, its star picker and saveNewWord.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorvaren.R;
import com.dorvaren.word_notebook;
import com.dorrorio.to_web_activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dict.AppUtils;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

import com.ralrodor.ClassifyStore;

/**
 * Title: WordItemMenu
 * Description: ListView里的词条点击后弹出的菜单
 */
public class WordItemMenu
{
    /**
     * Receives the current entry only after the user presses OK in the delete confirmation dialog.
     */
    public interface DeleteListener
    {
        void onDelete(Map<String,String> word);
    }

    /**
     * Called only when saveEdit has set at least one bit, and the bits combine: renaming an entry
     * and also changing its user explanation reports 4|1 = 5.
     */
    public interface EditListener
    {
        /**
         * Specification: 编辑词条保存后要被通知的类
         * @param  operation 1-user data is changed;2-system data is changed;4-key word is changed
         * @param  oldWord 旧词条
         * @param  newWord 新编辑的词条；如果为 null，表示直接修改了旧词条
         */
        void onEditSaved(int operation,Map<String,String> oldWord,Map<String,String> newWord);
    }

    protected Context context; // 调用者的 activity 界面
    /**
     * Built only by the one-argument constructor; item ids 0, 2, 4, 5 and 6 match the cases in
     * handleMenuClick.
     */
    private ActionPopupMenu menu           = null;
    /**
     * The entry every handler acts on, set by showMenu or showFolderPicker; saveEdit may modify
     * this same map.
     */
    private Map<String,String> word         = null;
    private DeleteListener deleteListener  = null;
    private EditListener editListener      = null;
    /**
     * Non-null only through the two-argument constructor; it makes started activities use
     * FLAG_ACTIVITY_NEW_TASK and dialogs use an overlay window type, which together let this class
     * work from a context that is not an Activity.
     */
    private View anchorView                = null;
    /**
     * Lets the edit item appear in showMenu; set by setEditOptions.
     */
    private boolean canEdit                = false;
    /**
     * When true the headword and user explanation can be changed; when false saveEdit only looks
     * at the system explanation.
     */
    private boolean editable               = false;
    /**
     * Star mark level used by the classify dialog, stored in the entry as one digit under "Mk".
     */
    private int markIndex                  = 0;

    /**
     * Specification: 制造 Menu 的构造函数
     * @param  context_in 调用者的 activity 界面
     */
    public WordItemMenu(Context context_in)
    {
        context = context_in;

        menu = new ActionPopupMenu(context,0);
        // The network is checked once, when the menu is built, so the web search item is not added
        // or removed later.
        if( AppUtils.isNetworkAvailable(context) )
            menu.addItem(0, R.string.dictionary);
        menu.addItem(2,R.string.notebook);
        menu.addItem(4,R.string.put_on_classify);
        menu.addItem(5,R.string.edit_name);
        // The edit item stays hidden until showMenu decides per entry whether to show it.
        menu.findItem(5).setVisibility(View.GONE);
        menu.addItem(6,R.string.delete_name);
        // The delete item stays hidden until setDeleteListener(true, ...) shows it and supplies
        // the listener.
        menu.findItem(6).setVisibility(View.GONE);

        menu.setOnItemClickListener((menu,id) -> handleMenuClick(menu,id));
        menu.setDefaultItem(4);
    }

    /**
     * Sets only the context and anchor; this path is used for the direct entry points such as
     * showClassifyDialog, showFolderPicker, openNotes and openWebSearch.
     */
    public WordItemMenu(Context context_in,View aView)
    {
        context=context_in;
        anchorView=aView;
    }

    /**
     * Specification: 显示单词项目菜单
     * @param  view - 菜单的锚视图
     * @param  wordnode 单词树结点解析对象
     */
    public void showMenu(View view,Map<String,String> wordnode)
    {
        // A null entry is ignored and no menu is shown.
        if( wordnode != null )
        {
            word = wordnode;
            View v=menu.findItem(5);
            // Edit shows only when canEdit is true and either the entry is editable or it has no
            // "USER" key; with editable false a user entry would offer no field to change, because
            // the system field is skipped for it.
            if( v != null )
                v.setVisibility( canEdit&&(editable||!word.containsKey("USER"))? View.VISIBLE:View.GONE);
            menu.show(view);
        }
    }

    private void handleMenuClick(ActionPopupMenu menu,int id)
    {
        switch( id )
        {
            case 0:
                openWebSearch(word);
                break;

            case 2:
                openNotes(word);
                break;

            case 4:
                pickFolder();
                break;

            case 5:
                showEditDialog();
                break;

            case 6:
                showDeleteDialog();
                break;
        }
    }

    /**
     * Specification: 在网页中查询单词
     * @param wordnode 单词树结点解析对象
     */
    public void openWebSearch(Map<String,String> wordnode)
    {
        String key=wordnode.get("Ch");
        // A missing or empty "Ch" does nothing; otherwise HTML tags are dropped so the search uses
        // plain text, with the flagged fromHtml form on API 24 and above.
        if( key != null && key.length() > 0 )
        {
            // 去掉 HTML 标记后作为查询关键字
            String searchKey=(Build.VERSION.SDK_INT >= 24? Html.fromHtml(key,Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(key)).toString();
            Intent intent=new Intent(context, to_web_activity.class);
            Bundle bundle=new Bundle();
            // The search activity reads the query under the key "searchkey".
            bundle.putString("searchkey",searchKey);
            intent.putExtras(bundle);
            if( anchorView != null )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Specification: 打开或创建单词笔记
     * @param wordnode 单词树结点解析对象
     */
    public void openNotes( Map<String,String> wordnode)
    {
        String key=wordnode.get("Ch");
        if( key==null )
            return;

        // The tag-stripped headword is the note file name, so "<b>cat</b>" maps to cat.docx or
        // cat.txt.
        key=AppUtils.stripTags(key);
        String fpath=AppUtils.getNotesDir(context,false);
        // If either note type exists it opens directly; otherwise the chooser's WORD button
        // creates a .docx from a template and TEXT opens the text notebook activity.
        if( ! new File(fpath,key+".docx").exists() && ! new File(fpath,key+".txt").exists() )
        {
            // 没有 .docx 和 .txt 文件，显示类型选择对话框
            AlertDialog dialog=new AlertDialog.Builder(context)
                .setTitle(R.string.select_editor_notes)
                .setPositiveButton("WORD", (dialog1, which)->exportWord(wordnode, dialog1, which) )
                .setNegativeButton("TEXT", (dialog1, which)->exportText(wordnode, dialog1, which) )
                .setNeutralButton(R.string.cancel, (dialog1,whichButton)-> cancelNotes(dialog1,whichButton))
                .create();
            // Overlay window type is needed only for the anchored, non-Activity use; any failure
            // to set it is ignored and the dialog is shown anyway.
            if( anchorView != null )
            {
                try
                {
                    Window wnd=dialog.getWindow();
                    if( wnd != null )
                        wnd.setType(Build.VERSION.SDK_INT >= 26? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }catch( Exception ignored) {}
            }
            dialog.show();
            return;
        }
        // The note file already exists, so bRemove is false and openNote never deletes it.
        openNote(wordnode,false);
    }

    private void exportWord(Map<String,String> wordnode, DialogInterface dialog, int which)
    {
        dialog.dismiss();
        try
        {
            // 先在笔记目录中创建空的 word 文件
            String fpath=AppUtils.getNotesDir(context,true);
            String key=AppUtils.stripTags((String)wordnode.get("Ch"));
            File noteFile=new File(fpath,key+".docx");
            // True only when this call creates the file, so openNote can delete it again if no app
            // can open it; a .docx that already existed is never removed.
            boolean bRemove=!noteFile.exists();
            if( bRemove )
            {
                // The empty document is copied from the raw resource empty_root.
                InputStream is=context.getResources().openRawResource(R.raw.empty_root);
                FileOutputStream fos;
                try
                {
                    // If the output file cannot be opened, the input stream is closed and the
                    // exception goes to the outer catch, so no note is opened.
                    fos=new FileOutputStream(noteFile);
                }catch(Exception e)
                {
                    is.close();
                    throw e;
                }
                try
                {
                    byte[] buf=new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while( (len=is.read(buf)) > 0 )
                        fos.write(buf,0,len);
                }catch(Exception ignored) {}
                finally
                {
                    try
                    {
                        is.close();
                        fos.close();
                    }catch(Exception ignored){}
                }
            }
            openNote(wordnode,bRemove);
        }catch(Exception ignored) {}
    }

    private void exportText(Map<String,String> wordnode,DialogInterface dialog,int which)
    {
        dialog.dismiss();
        // The chooser is shown only when no .docx exists, so openNote takes the word_notebook
        // branch here.
        openNote(wordnode,false);
    }

    private static void cancelNotes(DialogInterface dialog,int which)
    {
        dialog.cancel();
    }

    /**
     * Specification: 显示笔记编辑界面以编辑单词笔记
     * @param wordnode_in - 单词树结点解析对象
     * @param bRemove - 无法打开笔记时是否删除刚才生成的单词笔记文件
     */
    private void openNote(Map<String,String> wordnode_in,boolean bRemove)
    {
        // name keeps its tags for the activity extra, while key is stripped to build the file
        // name.
        String name= wordnode_in.get("Ch"),key,fpath;
        if( name == null ) return;
        key=AppUtils.stripTags(name);
        fpath=AppUtils.getNotesDir(context,false);
        File file=new File(fpath,key+".docx");
        try
        {
            Intent intent=new Intent();
            // A .docx takes precedence and is handed to an external viewer with the Word MIME
            // type; otherwise the built-in notebook activity is opened.
            if( file.exists() )
            {
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= 24) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    uri=FileProvider.getUriForFile(context, "com.dorvaren.provider", file);
                } else {
                    uri=Uri.fromFile(file);
                }
                intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            }
            else
            {
                intent.setClass(context, word_notebook.class);
                intent.putExtra("a_name",name);
                String info;
                // The notebook gets the user explanation when there is one, otherwise the system
                // explanation; if both are missing a_info is left out.
                if( wordnode_in.containsKey("UsI"))
                    info= wordnode_in.get("UsI");
                else
                    info= wordnode_in.get("En");
                if( info != null )
                    intent.putExtra("a_info",info);
            }
            if( anchorView != null )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException ignored)
        {
            // No installed app can view the .docx; the file is deleted only if this flow just
            // created it.
            Toast.makeText(context,"No application found which can open the file", Toast.LENGTH_SHORT).show();
            // 文件无法打开，删除刚生成的 Word 文件
            if( bRemove && file.exists() )
                file.delete();
        }
        catch(Exception ignored) {}
    }

    /**
     * Specification: 将当前单词移到分类文件夹中
     */
    private void pickFolder()
    {
        // A fresh store is read on each call; the position picked in the list is later passed to
        // getBookFile, so both must follow the same book order.
        final ClassifyStore classStore=new ClassifyStore();
        ArrayList<String> names=classStore.getBookNames();
        // With no word books there is nothing to choose, so a hint is shown instead of an empty
        // list.
        if( names.size() == 0 )
        {
            AppUtils.showToastRes(context,R.string.no_word_book_hint);
            return;
        }
        final CharSequence[] listName=names.toArray(new CharSequence[names.size()]);
        AlertDialog dialog1=new AlertDialog.Builder(context)
                .setTitle(R.string.put_on_classify)
                .setIcon(R.drawable.import_file)
                .setItems(listName,(dialog,whichButton)->confirmClassify(classStore,dialog,whichButton))
                .create();
        if( anchorView != null )
        {
            try
            {
                Window wnd=dialog1.getWindow();
                if( wnd != null )
                    wnd.setType(Build.VERSION.SDK_INT >= 26? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }catch( Exception ignored) {}
        }
        dialog1.show();
    }

    /**
     * Specification: 删除当前词条
     */
    private void showDeleteDialog()
    {
        // Only OK leads to confirmDelete, which passes the current entry to deleteListener.
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_name)
                .setIcon(R.drawable.delete_dark)
                .setPositiveButton(R.string.ok,(dialog, which)->confirmDelete(dialog,which))
                .setNegativeButton(R.string.cancel, (dialog1,whichButton)->cancelDelete(dialog1,whichButton))
                .show();
    }

    /**
     * Specification: 修改当前单词
     */
    private void showEditDialog()
    {
        // Builds up to three fields: headword (text1), system explanation (text2) and user
        // explanation (text3); all three go to saveEdit even when not added, in which case they
        // keep their prefilled text.
        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView myMsg=new TextView(context);
        // 编辑中文词
        myMsg.setText(R.string.aword);
        layout.addView(myMsg);
        EditText text1=new EditText(context);
        text1.setText(word.get("Ch"));
        // A non-editable headword stays selectable for copying but cannot be typed into.
        if( ! editable )
        {
            text1.setInputType(InputType.TYPE_NULL);
            text1.setTextIsSelectable(true);
            text1.setTextColor(Color.GRAY);
        }
        layout.addView(text1);

        // 编辑英文词
        myMsg=new TextView(context);
        myMsg.setText(R.string.sys_explain);
        EditText text2=new EditText(context);
        if( word.containsKey("En") )
            text2.setText(word.get("En"));
        // User entries keep their meaning in "En" and edit it through text3, so the system field
        // is shown only for non-user entries.
        if( ! word.containsKey("USER") )
        {
            layout.addView(myMsg);
            layout.addView(text2);
            text2.requestFocus();
        }

        // 编辑用户自定义词
        myMsg=new TextView(context);
        myMsg.setText(R.string.user_explain);
        EditText text3=new EditText(context);
        // For a user entry without "UsI", text3 is prefilled from "En", matching where saveEdit
        // writes the user field for such entries.
        if( word.containsKey("UsI"))
            text3.setText(word.get("UsI"));
        else if( word.containsKey("USER") && word.containsKey("En") )
            text3.setText(word.get("En"));

        // The user field appears when editable, or read-only when the entry already has a user
        // explanation to show; text3 asks for focus after text2.
        if( editable || word.containsKey("UsI") )
        {
            if( ! editable )
            {
                text3.setInputType(InputType.TYPE_NULL);
                text3.setTextIsSelectable(true);
                text3.setTextColor(Color.GRAY);
            }
            layout.addView(myMsg);
            layout.addView(text3);
            text3.requestFocus();
        }

        ScrollView scroll=new ScrollView(context);
        scroll.addView(layout);
        new AlertDialog.Builder(context)
                .setTitle(R.string.edit_name)
                .setIcon(R.drawable.learnning_plan)
                .setView(scroll)
                .setPositiveButton(R.string.ok,(dialog, which)->saveEdit(text1,text3,text2,dialog,which) )
                .setNegativeButton(R.string.cancel,(dialog, which)->cancelEdit(dialog,which))
                .show();
    }

    /**
     * Specification: 确认删除当前单词
     * @param dialog
     * @param whichButton
     */
    private void confirmDelete(DialogInterface dialog, int whichButton )
    {
        // deleteListener is non-null here because the delete item becomes visible only through
        // setDeleteListener, which sets the listener at the same time.
        dialog.dismiss();
        deleteListener.onDelete(word);
    }

    private static void cancelDelete(DialogInterface dialog, int whichButton )
    {
        dialog.cancel();
    }

    private static void cancelEdit(DialogInterface dialog, int whichButton)
    {
        dialog.cancel();
    }

    // Called on the OK button of the edit dialog
    private void saveEdit(EditText text1,EditText text3,EditText text2,DialogInterface dialog, int whichButton )
    {
        // type gathers EditListener bits: 4 for a new headword, 1 for the user explanation, 2 for
        // the system explanation.
        dialog.dismiss();

        int type=0;
        Map<String,String> oldWord= word, newWord;
        // When not editable the headword and user field are ignored, and only the system
        // explanation block below can change data.
        if( editable )
        {
            String str=text1.getText().toString().trim();
            if( str.length() > 0 )
            {
                if( ! str.equals( word.get("Ch")) )
                {
                    // entries is fetched before the lookup because the new-word branch adds to it
                    // and derives the new ID from its size.
                    List<Map<String,String>> entries= Dictionary.getInstance().getEntries();
                    // Renaming to a headword already in the dictionary reuses that entry: it
                    // becomes marked, takes the old user explanation, or the old system text if it
                    // differs from its own, and the old entry is unmarked.
                    newWord= Dictionary.getInstance().findEntry(str);
                    if( newWord != null )
                    {
                        // 在词库里发现修改后的词，不再创建新的单词
                        // 找到的词标注为重点词
                        newWord.put("Pk", "1");
                        // 过去的用户解释转到新词上
                        if( oldWord.containsKey("UsI") )
                        {
                            newWord.put("UsI",oldWord.get("UsI"));
                            // A user entry keeps its "UsI" after the copy; a system entry loses
                            // it, since it now lives on the found entry.
                            if( ! oldWord.containsKey("USER") )
                                oldWord.remove("UsI");
                        }
                        else if( oldWord.containsKey("En") && ! oldWord.get("En").equals(newWord.get("En")) )
                            newWord.put("UsI", oldWord.get("En"));
                        oldWord.put("Pk", "0");
                    }
                    else if( oldWord.containsKey("USER") )
                    {
                        newWord=oldWord;
                        newWord.put("Ch",str);
                    }
                    else
                    {
                        // 不直接在原有的 Map 类里作修改，这样可能会使数据看起来混乱
                        // 用户修改的词不是标准词
                        newWord=new HashMap<>();
                        newWord.putAll(oldWord);
                        // The ID is one more than the entry count, so with 120 entries the copy
                        // gets "121".
                        newWord.put("ID", Integer.toString(entries.size()+1));
                        newWord.put("Ch",str);
                        newWord.put("USER", "1");
                        // 旧词保留，标注为非重点词
                        oldWord.put("Pk", "0");
                        // The copied map keeps the user explanation, so the old system entry drops
                        // it and is unmarked.
                        if( oldWord.containsKey("UsI") )
                            oldWord.remove("UsI");
                        entries.add(newWord);
                    }
                    type|=4;
                }
                else
                    newWord=oldWord;
            }
            else {
                // An empty headword shows an error but the edit continues on the old entry, so
                // explanation changes are still saved.
                Toast.makeText(context,R.string.err,Toast.LENGTH_SHORT).show();
                newWord=oldWord;
            }

            str=text3.getText().toString().trim();
            if( str.length() > 0 )
            {
                // The text is converted with toHtmlText before being compared, so the check runs
                // against stored HTML rather than the raw input.
                str=AppUtils.toHtmlText(str);
                // For a user entry the user field replaces "En", and any "UsI" is dropped so only
                // one meaning remains.
                if( newWord.containsKey("USER") )
                {
                    // 如果当前是用户词，edit 的内容直接存到 "En" 里
                    if( ! str.equals(newWord.get("En")) )
                    {
                        newWord.put("En", str);
                        if( newWord.containsKey("UsI") )
                            newWord.remove("UsI");
                        type|=1;
                    }
                }
                else if( ! newWord.containsKey("UsI") || ! str.equals(newWord.get("UsI")) )
                {
                    newWord.put("UsI", str);
                    type|=1;
                }
            }
            else if( newWord.containsKey("UsI") )
            {
                newWord.remove("UsI");
                type|=1;
            }
        }
        else
            newWord=oldWord;

        // The system explanation is saved only when the old entry is not a user entry and the
        // result is the same map. A user entry keeps its meaning in "En", which the user field
        // already wrote above.
        if( newWord == oldWord && ! oldWord.containsKey("USER") )
        {
            // Skipped after a rename to another map: text2 then still holds the old entry's text
            // and would overwrite the new entry.
            String str=text2.getText().toString().trim();
            if( str.length() > 0 )
            {
                str=AppUtils.toHtmlText(str);
                if( newWord.containsKey("En") )
                {
                    if( ! str.equals(newWord.get("En"))  )
                    {
                        newWord.put("En",str);
                        type|=2;
                        // Only in non-editable mode with the session's userInputMode on does a
                        // changed system text also remove "UsI".
                        if( ! editable && WordSession.getInstance().userInputMode && newWord.containsKey("UsI") )
                            newWord.remove("UsI");
                    }
                }
                else
                {
                    newWord.put("En",str);
                    type|=2;
                }
            }
        }

        // Nothing is reported when no field changed; newWord is passed as null when the same map
        // was edited.
        if( type != 0 )
            editListener.onEditSaved(type,oldWord,newWord==oldWord? null:newWord);
    }

    private void confirmClassify(ClassifyStore classStore,DialogInterface dialog,int whichButton)
    {
        dialog.dismiss();
        // whichButton is the list position, which selects the matching word book file; the current
        // entry is added to it and a toast reports failure.
        if( ! Dictionary.getInstance().addEntry(word,classStore.getBookFile(whichButton)) )
            AppUtils.showToastRes(context,R.string.copy_failure);
    }

    private static void cancelClassify(DialogInterface dialog,int whichButton)
    {
        dialog.cancel();
    }

    private void updateMark(ImageView imageView,int which)
    {
        // The star image is redrawn only when the level actually changes.
        if( which != markIndex )
        {
            markIndex=which;
            AppUtils.setStarImage(imageView,which,true);
        }
    }

    private void openMarkPicker(ImageView imageView, View view)
    {
        // The picker callback stores the chosen level in markIndex, which saveNewWord later writes
        // as "Mk".
        AppUtils.showStarPicker(context,null,view,true,markIndex,true,(index)->updateMark(imageView,index) );
    }

    /**
     * The caller passes the user explanation field first, so here editText holds the explanation
     * and text1 holds the headword.
     */
    private void saveNewWord(EditText editText,EditText text1,ClassifyStore classStore,Spinner spinner,DialogInterface dialog,int whichButton)
    {
        dialog.dismiss();
        try
        {
            String str1=editText.getText().toString().trim();
            // An empty explanation or headword throws so that the catch below shows the error
            // toast.
            if( str1.length() == 0 )
                throw new RuntimeException();
            str1=AppUtils.toHtmlText(str1);
            String str2=text1.getText().toString().trim();
            if( str2.length() == 0 )
                throw new RuntimeException();
            // The new entry carries only headword, user explanation and mark; the source entry's
            // "En" is not copied.
            HashMap<String,String> fmap=new HashMap<>();
            fmap.put("Ch",str2);
            fmap.put("UsI", str1);
            fmap.put("Mk", String.valueOf((char) ('0' + markIndex)));
            // The spinner position selects the word book, using the same order as names.
            if( ! Dictionary.getInstance().addEntry(fmap,classStore.getBookFile(spinner.getSelectedItemPosition())) )
                AppUtils.showToastRes(context,R.string.copy_failure);
        }catch(Exception ignored)
        {
            AppUtils.showToastRes(context,R.string.err);
        }
    }

    /**
     * Specification: 将指定单词移到分类文件夹中
     * @param wordnode 单词对象
     */
    public void showFolderPicker(Map<String,String> wordnode)
    {
        // Sets the entry before picking so confirmClassify adds this entry without going through
        // the popup menu.
        word=wordnode;
        pickFolder();
    }

    /**
     * Specification: 从当前单词的菜单中打开分类对话框
     *@param wordnode_in 单词对象
     */
    public void showClassifyDialog(Map<String,String> wordnode_in)
    {
        // 获得当前生词本
        final ClassifyStore classStore=new ClassifyStore();
        ArrayList<String> names=classStore.getBookNames();
        // With no word books the dialog has nowhere to save, so a hint is shown instead.
        if( names.size() == 0 )
        {
            AppUtils.showToastRes(context,R.string.no_word_book_hint);
            return;
        }
        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 选择生词本
        TextView textView=new TextView(context);
        textView.setText(R.string.myclassify);
        layout.addView(textView);
        Spinner spinner=new Spinner(context);
        ArrayAdapter<String> adapter=new ArrayAdapter<>(context,android.R.layout.simple_spinner_dropdown_item,names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setPromptId(R.string.myclassify);
        // The current dictionary file is preselected when it appears in the list; otherwise the
        // spinner keeps its first item.
        String str=Dictionary.getInstance().getCurrentFile();
        if( str != null )
        {
            int index=names.indexOf(str);
            if( index != -1 )
                spinner.setSelection(index);
        }
        layout.addView(spinner);
        LinearLayout hLayout=new LinearLayout(context);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        textView=new TextView(context);
        textView.setText(R.string.aword);
        final ImageView imageView=new ImageView(context);
        // The first character of "Mk" minus '0' gives the level, so "2" becomes 2; with no mark it
        // starts at 0.
        markIndex= wordnode_in.containsKey("Mk")? wordnode_in.get("Mk").charAt(0)-'0':0;
        AppUtils.setStarImage(imageView,markIndex,true);
        // 输入生词
        hLayout.addView(textView);
        int btnSize=context.getResources().getDimensionPixelSize(R.dimen.main_button_size);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(btnSize,btnSize);
        // The star icon is square at the main button size and indented by that same width.
        params.leftMargin=btnSize;
        hLayout.addView(imageView,params);
        layout.addView(hLayout);

        imageView.setOnClickListener((v)->openMarkPicker(imageView,v));
        final EditText editText=new EditText(context);
        editText.setText(wordnode_in.get("Ch"));
        layout.addView(editText);

        // The system translation is shown read-only only when a user explanation also exists;
        // otherwise "En" fills the editable user field below.
        if( wordnode_in.containsKey("UsI") && wordnode_in.containsKey("En") )
        {
            // 将英文翻译显示为只读
            textView=new TextView(context);
            textView.setText(R.string.sys_explain);
            layout.addView(textView);
            EditText sysText=new EditText(context);
            sysText.setText(wordnode_in.get("En"));
            sysText.setInputType(InputType.TYPE_NULL);
            sysText.setTextIsSelectable(true);
            sysText.setTextColor(Color.GRAY);
            layout.addView(sysText);
        }
        // 输入用户的解释
        textView=new TextView(context);
        textView.setText(R.string.user_explain);
        layout.addView(textView);
        final EditText text1=new EditText(context);
        String str1;
        if( wordnode_in.containsKey("UsI"))
            str1=wordnode_in.get("UsI");
        else if( ! wordnode_in.containsKey("En") )
            str1="";
        else
            str1=wordnode_in.get("En");
        text1.setText(str1);
        // The hint is seen only when the user field starts empty, meaning the entry has neither
        // "UsI" nor "En".
        text1.setHint(R.string.clipboard_auto_paste);
        layout.addView(text1);

        ScrollView scroll=new ScrollView(context);
        scroll.addView(layout);
        AlertDialog dialog1=new AlertDialog.Builder(context)
                .setTitle(R.string.put_on_classify)
                .setIcon(R.drawable.import_file)
                .setView(scroll)
                .setPositiveButton(R.string.ok,(dialog,whichButton)->saveNewWord(text1,editText,classStore,spinner,dialog,whichButton))
                .setNegativeButton(R.string.cancel,(dialog,whichButton)->cancelClassify(dialog,whichButton))
                .create();
        // Same overlay setup as the other dialogs: needed only in anchored use, and errors are
        // ignored.
        if( anchorView != null )
        {
            try
            {
                Window wnd=dialog1.getWindow();
                if( wnd != null )
                    wnd.setType(Build.VERSION.SDK_INT >= 26? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }catch( Exception ignored) {}
        }
        dialog1.show();
        // Focus is requested after show, so the dialog opens with the cursor in the user
        // explanation field.
        text1.requestFocus();
    }

    /**
     * Specification: 设置菜单删除项的显示，同时设置删除监听者
     * @param enable 是否显示
     */
    public WordItemMenu setDeleteListener(boolean enable,DeleteListener listener)
    {
        // Shows or hides the delete item and stores the listener it needs; returns this so calls
        // can be chained.
        View item=menu.findItem(6);
        if( item != null )
            item.setVisibility(enable? View.VISIBLE:View.GONE);
        deleteListener=listener;
        return this;
    }

    public WordItemMenu setEditOptions(boolean enable1,boolean enable2,EditListener listener)
    {
        // enable1 lets the edit item appear, enable2 makes the headword and user field editable;
        // both take effect at the next showMenu.
        canEdit=enable1;
        editable=enable2;
        editListener=listener;
        return this;
    }

    public boolean hasNoteFile(String key)
    {
        boolean bRet=false;

        // Null or empty keys return false; the key is used as given, without stripTags, and either
        // .txt or .docx counts as a note.
        if( key != null && key.length() != 0 )
        {
            String fpath=AppUtils.getNotesDir(context,false);
            // If no notes directory is returned, no note is reported.
            if( fpath != null )
                bRet=new File(fpath,key+".txt").exists()||new File(fpath,key+".docx").exists();
        }
        return bRet;
    }

}
