/*
 * Lets the user walk the device's directories in a list dialog and pick one file for the hosting
 * activity. newInstance packs every setting into the argument bundle, and onCreateDialog reads
 * them back, builds the ListView over adapter and fills it through listEntries. The entries list
 * and adapter are filled in step, so a clicked position indexes both, with null in entries
 * standing for the ".." row. onAttach must have set callback before the user acts, because item
 * clicks and onDismiss both call it. A chosen file first dismisses the dialog, then reports its
 * directory and name.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.Assertions;
import unnamed.ListFileFilter;

/**
 * The open-file variant of FileChooserDialog: lists the entries of initialDir (directories end
 * with "/", ".." goes up); tapping a file reports it through ChooserCallback.onFileSelected. The
 * optional cloud button hands the pick to another app, whose result comes back under
 * requestCodeCloud.
 */
public class FileSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    public enum ChooserMode {DirectorySelector, FileSelector}

    public interface ChooserCallback {

        /**
         * dirPath and fileName are null when the dialog was cancelled.
         */
        void onFileSelected(String tag, String dirPath, String fileName);

        void onSelectionDismissed();
    }

    public ChooserCallback callback;
    public ListFileFilter fileFilter;
    public File currentDir;
    public ArrayList<File> entries = new ArrayList<File>();
    public ArrayAdapter<String> adapter;

    /**
     * A negative captionCloud leaves the cloud button out; requestCodeCloud is the code the
     * activity's onActivityResult later receives for a file picked in another app.
     */
    public static FileSelectDialog newInstance(String initialDir, int captionCloud, int popupTitle, int iconPopup, String mimeTypeCloud, int requestCodeCloud) {
        FileSelectDialog dialog = new FileSelectDialog();
        Bundle args = new Bundle();
        args.putString("initialDir", initialDir);
        args.putInt("captionCloud", captionCloud);
        args.putInt("popupTitle", popupTitle);
        args.putInt("iconPopup", iconPopup);
        args.putString("mimeTypeCloud", mimeTypeCloud);
        args.putInt("requestCodeCloud", requestCodeCloud);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public final void onAttach(Activity activity) {
        called = true;
        // Only the hosting activity can receive results, so an activity without ChooserCallback is
        // rejected here rather than failing later on the first click.
        if (activity instanceof ChooserCallback) {
            this.callback = (ChooserCallback) activity;
            return;
        }
        Assertions.fail("Activity must implement fragment's callbacks.");
    }

    @Override
    public final Dialog onCreateDialog() {
        // The dialog starts at initialDir each time it is built; the adapter must exist before
        // listEntries runs, because listEntries fills it.
        this.currentDir = new File(arguments.getString("initialDir"));
        this.adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);
        listEntries();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(listView);
        builder.setIcon(arguments.getInt("iconPopup"));
        builder.setTitle(arguments.getInt("popupTitle"));
        builder.setNegativeButton(R.string.cancel, new PickerCancelListener(this));
        // A negative caption id leaves out the cloud button.
        if (arguments.getInt("captionCloud") >= 0) {
            builder.setNeutralButton(arguments.getInt("captionCloud"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a
                    // stream, filtered by mimeTypeCloud; the call goes through getActivity(), so
                    // the result arrives in the activity's onActivityResult, not in this fragment.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType(arguments.getString("mimeTypeCloud"));
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        getActivity().startActivityForResult(Intent.createChooser(intent,
                                getActivity().getString(R.string.cloudselecttitle)), arguments.getInt("requestCodeCloud"));
                    } catch (ActivityNotFoundException e) {
                        // no app can handle the request
                    }
                }
            });
        }
        return builder.create();
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After the framework's own dismiss handling the host is told, so it can end its busy
        // state (MainActivity calls endBusy).
        this.callback.onSelectionDismissed();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions line up with entries because listEntries adds to both lists in the same order.
        // For example, in a directory holding a.txt and sub, the rows are "..", "a.txt", "sub/",
        // and position 2 opens sub.
        File file = this.entries.get(position);
        if (file == null) {
            this.currentDir = this.currentDir.getParentFile();
            listEntries();
        } else if (file.isDirectory()) {
            this.currentDir = file;
            listEntries();
        } else {
            // The dialog is dismissed before the callback runs, so the host acts on the pick with
            // the dialog already closing.
            dismissInternal(false, false);
            this.callback.onFileSelected(this.tag, this.currentDir.getAbsolutePath(), file.getName());
        }
    }

    /**
     * Fills the list with ".." (as null) when currentDir has a parent, then the sorted non-hidden
     * entries the filter lets through.
     */
    public final void listEntries() {
        this.entries.clear();
        this.adapter.clear();
        // A root directory has no parent, so no ".." row is shown there and the null entry can't
        // reach getParentFile.
        if (this.currentDir.getParentFile() != null) {
            this.entries.add(null);
            this.adapter.add("..");
        }
        // listFiles returns null when currentDir can't be listed; the list then holds at most the
        // ".." row.
        File[] files = this.fileFilter != null ? this.currentDir.listFiles(this.fileFilter) : this.currentDir.listFiles();
        if (files != null) {
            // File.compareTo orders by path name, so directories and files are mixed in one name
            // order rather than grouped.
            Arrays.sort(files);
            for (File file : files) {
                if (!file.isHidden()) {
                    this.entries.add(file);
                    this.adapter.add(file.getName() + (file.isDirectory() ? "/" : ""));
                }
            }
        }
    }
}
