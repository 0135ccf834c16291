/*
 * Lets the user browse the file system from an initial directory. Readable subdirectories are
 * listed first and readable files matching an optional suffix filter second, each group sorted,
 * with ".." on top unless the directory has no parent. currentDir is the shared state: the click
 * handler updates it, and resolveFile and refreshList read it. Tapping a directory or ".."
 * rebuilds the list in place, while tapping a file hands it to the listener and dismisses. The
 * constructor does not call show(), so the caller shows the dialog after optional setListener or
 * setFilter calls.
 */
package com.bravolix.hub.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolix.hub.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileChooserDialog extends com.bravolix.hub.dialog.BaseDialog {

    /**
     * May be null; a file tap then only dismisses the dialog.
     */
    private FileSelectedListener listener;
    /**
     * A lowercased suffix, or null to list every readable file.
     */
    private String filter;

    private TextView fileLabel;
    private ListView fileList;
    /**
     * Directory currently listed; each row name is resolved against it.
     */
    private File currentDir;

    public FileChooserDialog(Context context, int titleResId, File initialDir)
    {
        // A resource id of 0 becomes an empty title, and an empty title hides the title row.
        this(context, titleResId != 0 ? context.getString(titleResId) : "", initialDir);
    }

    public FileChooserDialog(Context context, String title, File initialDir)
    {
        super(context, R.style.DialogThemeDefault);

        setContentView(R.layout.dialog_file_chooser);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface d) {
            onDismissed();
        } });

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (tvTitle != null) {
            // A null or empty title hides the whole lyTitle frame, not just the text.
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setTypeface(typeface);
                tvTitle.setText(title);
            }
            else {
                LinearLayout frame = (LinearLayout) findViewById(R.id.lyTitle);
                if (frame != null) {
                    frame.setVisibility(View.GONE);
                }
            }
        }

        fileLabel = (TextView) findViewById(R.id.tvFile);
        if (fileLabel != null) {
            fileLabel.setTypeface(typeface);
        }

        fileList = (ListView) findViewById(R.id.lvList);
        if (fileList != null) {
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener(){ @Override public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // Rows hold plain names, so each is turned back into a File relative to the
                // current directory.
                File selectedFile = resolveFile((String) fileList.getItemAtPosition(position));

                // ".." resolves to the parent, which is a directory, so going up takes this branch
                // too.
                if (selectedFile.isDirectory()) {
                    currentDir = selectedFile;
                    refreshList();
                }
                else {
                    if (listener != null) {
                        listener.onFileSelected(selectedFile);
                    }
                    dismiss();
                }
            } });
        }
        // Must be assigned before refreshList, which reads it.
        currentDir = initialDir;
        refreshList();
    }

    private File resolveFile(String filename) {
        return filename.equals("..")
                    ? currentDir.getParentFile()
                    : new File(currentDir, filename);
    }

    private void refreshList() {
        // A directory that does not exist leaves the previous list and label unchanged.
        if (currentDir.exists()) {
            File[] dirs = currentDir.listFiles(new FileFilter(){ @Override public boolean accept(File file) {
                return file.isDirectory() && file.canRead();
            } });
            File[] files = currentDir.listFiles(new FileFilter(){ @Override public boolean accept(File file) {
                return !file.isDirectory() && file.canRead() &&
                        (filter == null || file.getName().toLowerCase().endsWith(filter));
            } });
            // listFiles returns null when the directory cannot be read; such a result is treated
            // as an empty group.
            if (dirs == null) { dirs = new File[0]; }
            if (files == null) { files = new File[0]; }
            File[] entries;
            int i = 0;

            // Only a directory with a parent gets the extra ".." slot. For example, 2 dirs and 3
            // files below the root make 6 entries, with index 0 null.
            if (currentDir.getParentFile() == null) {
                entries = new File[dirs.length + files.length];
            }
            else {
                entries = new File[dirs.length + files.length + 1];
                // The null placeholder is rendered as ".." by getFileList.
                entries[i++] = null; // Add the ".." entry
            }
            // File compares its path names, so each group is in path order, and directories always
            // precede files.
            Arrays.sort(dirs);
            Arrays.sort(files);

            for (File file : dirs) { entries[i++] = file; }
            for (File file : files) { entries[i++] = file; }
            String[] names = getFileList(entries);

            if (fileLabel != null) {
                fileLabel.setText(currentDir.getPath());
            }
            // A new adapter replaces the old one on every refresh; each row is forced to a single
            // line with the dialog typeface.
            fileList.setAdapter(new ArrayAdapter(getContext(), R.layout.list_item_file_chooser, names){
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);

                    textView.setSingleLine(true);
                    textView.setTypeface(typeface);
                    return textView;
                }
            });
        }
    }

    private String[] getFileList(File[] files) {
        String[] fileList = new String[files.length];
        int i = 0;
        for (File file : files) {
            // Entries other than the null ".." marker show just their last name component.
            fileList[i++] = (file == null) ? ".." : file.getName();
        }
        return fileList;
    }

    public FileChooserDialog setListener(FileSelectedListener listener) {
        this.listener = listener;
        // Returns this so that a call can be chained after the constructor.
        return this;
    }

    public void onDismissed() {
    }

    public void setFilter(String filter) {
        // Both sides are lowercased, so ".CSV" matches "data.csv". The test is a plain endsWith,
        // so "csv" without a dot also matches "foocsv". The list is rebuilt at once.
        this.filter = filter == null ? null : filter.toLowerCase();
        refreshList();
    }

    /**
     * Called once with the chosen regular file, just before the dialog dismisses.
     */
    public interface FileSelectedListener {
        void onFileSelected(File file);
    }
}
