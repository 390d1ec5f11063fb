/*
 * Browses directories in an AlertDialog built on the parent context. Each list shows a "../"
 * entry, readable subdirectories, and only those files whose name has an extension and equals the
 * target name given at construction. show() rebuilds mItems and opens a dialog with this object as
 * the row click handler. A tapped directory calls show() again for that directory. A tapped file
 * is stored as the selection and passed to the listener, so setOnFileListDialogListener must be
 * called before the user can pick a file.
 */
package com.dalnonix.nicojplayer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.dalnonix.nicojplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConfFileListDialog extends Activity implements View.OnClickListener,DialogInterface.OnClickListener {
    /**
     * Context used to build the adapter and every dialog; this Activity subclass is only used as a
     * plain object.
     */
    private Context _parent = null;
    private onFileListDialogListener _listener = null;
    /**
     * Rows of the dialog last shown, in display order, so the index the dialog passes back selects
     * the matching entry.
     */
    List<FilerArrayItem> mItems = new ArrayList<FilerArrayItem>();
    private FilerArrayItem mFilerArrayItem;
    private String mFileName;
    public ConfFileListDialog(Context parent, String targetFileName) {
        _parent = parent;
        mFileName = targetFileName;
    }

    /**
     * Returns "" until a file row has been tapped; a tapped directory does not change the
     * selection.
     */
    public String getSelectedFileName() {
        String result = "";
        if(mFilerArrayItem != null) {
            result = mFilerArrayItem.getFile().getName();
        }
        return result;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File file = null;
        // An index outside the current rows is ignored and nothing happens.
        if(mItems.size()>which){
            file = mItems.get(which).getFile();
        }else{
            return;
        }

        if(file.isDirectory()){
            // The directory's path also becomes the new dialog's title.
            show(file.getAbsolutePath(), file.getPath());
        }else{
            mFilerArrayItem = mItems.get(which);
            _listener.onClickFileList(file);
        }
    }

    public void show(String path ,String title) {
        final int ICON_FOLDER = R.drawable.folder;
        final int ICON_FILE = R.drawable.file_system;
        final int ICON_UP = R.drawable.folder_up;

        try {
            mItems.clear();//クリアしないと同じものが追加される
            // path にあるファイルを列挙
            List<File> listed = new ArrayList<File>();
            File[] files = FileUtil.fileSort(path);

            // If FileUtil.fileSort gives null for the path, the listing falls back to the root,
            // and parentPath is then worked out for "/".
            if( files == null ){
                path = "/";
                files = FileUtil.fileSort(path);
            }

            String parentPath = "";
            // Parent path example: "/sdcard/Download" has its last slash at 7, giving "/sdcard";
            // "/sdcard" has it at 0, giving "/". The root gets no up entry and keeps parentPath
            // empty.
            if( ! path.equals( "/" ) ){
                if(path.lastIndexOf("/")<= 0) {
                    parentPath = "/";
                }else{
                    parentPath = path.substring(0, path.lastIndexOf("/") );
                }
                listed.add(new File(parentPath));
            }

            // 読み込み可能なディレクトリと対象ファイルを抽出する
            for (File file : files) {
                if ((file.isFile()||file.isDirectory())&&file.canRead()) {
                    //拡張子を取得
                    if(file.isFile()) {
                        // A file with no dot, such as "conf", or ending in a dot, such as "a.", is
                        // skipped before the name test.
                        final int idx = file.getName().lastIndexOf('.');
                        String extension = null;
                        if (idx >= 0) {
                            extension = file.getName().substring(idx + 1);
                        }

                        if (extension == null || extension.equals("")) {
                            continue;
                        }

                        // The name must match the target exactly, so at most one file per
                        // directory is listed.
                        if(file.getName().equals(mFileName) == false) {
                            continue;
                        }
                    }
                    listed.add(file);
                }
            }

            for(File file:listed){
                // The up entry is found by comparing its absolute path with parentPath. Under
                // root, parentPath is "", so no entry matches.
                if(parentPath.equals(file.getAbsolutePath())){
                    //上へ
                    mItems.add(new FilerArrayItem(ICON_UP,"../","", "", file));
                }else if(file.isDirectory()){
                    mItems.add(new FilerArrayItem(ICON_FOLDER,file.getName(),"", "", file));
                }else{
                    mItems.add(new FilerArrayItem(ICON_FILE,file.getName(),"", "", file));
                }
            }

            // ダイアログにリストを設定
            ListAdapter adapter = new FilerArrayAdapter(_parent, R.layout.daialog_filer_view, mItems);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_parent);
            alertDialogBuilder.setTitle(title);

            // Passing this routes row taps to onClick(DialogInterface, int), with which being the
            // index in mItems.
            alertDialogBuilder.setAdapter(adapter, this);
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        } catch(SecurityException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnFileListDialogListener(onFileListDialogListener listener) {
        this._listener = listener;
    }

    /**
     * ファイルを選択されたイベントを受けるListener.
     *
     */
    public interface onFileListDialogListener {
        void onClickFileList(File file);
    }
}
