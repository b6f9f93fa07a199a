/*
 * Shows a dialog that browses the local file system in a ListView, takes a base name in a text
 * field with an optional fixed suffix, and reports the chosen directory and file name to the host
 * through FileChooserCallback. onAttach copies the Bundle arguments into fields, and
 * onCreateDialog then builds the list, path label and name field starting at initialDir. onStart
 * prefills the name from the last opened uri and replaces the handlers of the OK button and the
 * optional cloud button. Clicking a row either changes currentDir and rebuilds the entries and the
 * adapter together, or marks a file as selectedFile. OK asks before overwriting an existing file,
 * while the cloud button starts a system create-document picker.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.Assertions;
import unnamed.ListFileFilter;

public class FileChooserDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Caption of the parent-directory row; listEntries adds a File with this name, and onItemClick
     * and the adapter recognise that row by name, not by location.
     */
    private static final String DIRCAPTION = "\u25C0";

    public FileChooserCallback callback;

    public LinearLayout rootLayout;
    public String initialDir;
    /**
     * Directory being listed; it starts from initialDir, is changed by onItemClick, and supplies
     * the directory part of the path reported on OK.
     */
    public File currentDir;
    /**
     * Rows of the list, index-aligned with the adapter's positions; onItemClick replaces the list
     * and the adapter together so that positions stay in step.
     */
    public ArrayList<File> entries;
    public ListView listView;
    public TextView pathLabel;
    public EditText nameEdit;
    public int titleRes;
    public int editHint;
    public int okCaption;
    public int cloudCaption;
    public int cancelCaption;
    /**
     * Suffix appended to the typed name and shown as a label beside the field; null means no
     * suffix and no label.
     */
    public String extensionList;
    public int iconRes;
    public int fileIcon;
    public int directoryIcon;
    /**
     * Decoded in onAttach from the int "mode" argument as an index into ChooserMode.values().
     */
    public FileSelectDialog.ChooserMode mode;
    /**
     * When null, listEntries lists every entry without filtering.
     */
    public ListFileFilter fileFilter;
    /**
     * File row clicked last; the adapter highlights it, and each click clears it before setting it
     * again.
     */
    public File selectedFile;
    public String mimeType;
    /**
     * Request code for the cloud picker's startActivityForResult, so the activity can recognise
     * that result.
     */
    public int cloudRequestCode;

    @Override
    public final void onAttach(Activity activity) {
        called = true;

        if (activity instanceof FileChooserCallback) {
            this.callback = (FileChooserCallback) activity;
            this.entries = new ArrayList<File>();
            this.extensionList = arguments.getString("extensionList");
            this.initialDir = arguments.getString("initialDir");
            this.okCaption = arguments.getInt("captionOK");
            this.cloudCaption = arguments.getInt("captionCloud");
            this.cancelCaption = arguments.getInt("captionCancel");
            this.titleRes = arguments.getInt("popupTitle");
            this.editHint = arguments.getInt("editHint");
            this.iconRes = arguments.getInt("iconPopup");
            this.fileIcon = arguments.getInt("iconFile");
            this.directoryIcon = arguments.getInt("iconDirectory");
            this.mimeType = arguments.getString("mimeTypeCloud");
            this.cloudRequestCode = arguments.getInt("requestCodeCloud");
            int val = arguments.getInt("mode");
            FileSelectDialog.ChooserMode [] modes = FileSelectDialog.ChooserMode.values();
            // The stored int is used as an array index, so it must be a valid ordinal; for
            // example, 0 selects the first declared ChooserMode.
            this.mode = modes[val];
            return;
        }
        Assertions.fail("Activity must implement fragment's callbacks.");
    }

    @Override
    public final Dialog onCreateDialog() {
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        this.rootLayout = new LinearLayout(this.getActivity());
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setLayoutParams(rootParams);
        this.currentDir = new File(this.initialDir);
        // entries is set before the adapter is created because FileListAdapter reads
        // FileChooserDialog.this.entries by position.
        this.entries = this.listEntries(this.currentDir);
        ArrayAdapter<File> adapter;
        adapter = new FileListAdapter(this.getActivity(), this.entries);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        this.listView = new ListView(this.getActivity());
        this.listView.setLayoutParams(listParams);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        this.rootLayout.addView(this.listView);
        View delim = new View(this.getActivity());
        delim.setBackgroundColor(Color.CYAN);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        this.rootLayout.addView(delim,lp);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
        LinearLayout bottomLayout = new LinearLayout(this.getActivity());
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setLayoutParams(bottomParams);
        this.rootLayout.addView(bottomLayout);
        WindowManager windowManager = this.getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int screenheight = point.y;
        double referscreenheight = 600;     // reference screen height
        double density = requireContext().getResources().getDisplayMetrics().density;    // dpi factor of running device
        double screenh = screenheight / referscreenheight;			// >1 at high res, <1 at low res
        // Takes the smaller of the two factors. Example: a 1200 px tall screen with density 2.0
        // gives screenh 2.0 and scaleF 2.0, so paddings of 5 and 10 become 10 and 20 px; a 480 px
        // screen with density 1.5 gives screenh 0.8 and scaleF 0.8.
        double scaleF = Math.min(density, screenh);
        this.pathLabel = new TextView(this.getActivity());
        // This first label always ends with "/"; onItemClick recomputes it on each click.
        this.pathLabel.setText(this.currentDir.getAbsolutePath() + "/");
        TextView label = this.pathLabel;
        label.setTextAppearance(this.getActivity(), android.R.style.TextAppearance_Medium);
        label.setPadding((int) (5 * scaleF), (int) (10 * scaleF), (int) (5 * scaleF), (int) (10 * scaleF));
        bottomLayout.addView(this.pathLabel);
        LinearLayout fileLayout = new LinearLayout(this.getActivity());
        fileLayout.setOrientation(LinearLayout.HORIZONTAL);
        fileLayout.setLayoutParams(bottomParams);
        bottomLayout.addView(fileLayout);
        LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        this.nameEdit = new EditText(this.getActivity());
        this.nameEdit.setTextAppearance(this.getActivity(), android.R.style.TextAppearance_Medium);
        this.nameEdit.setMinWidth((int)(150 * scaleF));
        this.nameEdit.setHint(this.editHint);
        this.nameEdit.setGravity(Gravity.LEFT);
        this.nameEdit.setLayoutParams(fileParams);
        this.nameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);  // no spellchecker
        fileLayout.addView(this.nameEdit);
        // The extension label is added beside the name field only when there is a suffix.
        if (this.extensionList != null) {
            TextView extensionLabel = new TextView(this.getActivity());
            label = extensionLabel;
            label.setText(this.extensionList);
            label.setTextAppearance(this.getActivity(), android.R.style.TextAppearance_Medium);
            label.setGravity(Gravity.LEFT);
            label.setPadding((int)(5 * scaleF), (int)(10 * scaleF), (int)(5 * scaleF), (int)(10 * scaleF));
            fileLayout.addView(label);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setView(this.rootLayout);
        builder.setIcon(this.iconRes);
        builder.setTitle(this.titleRes);
        // Placeholder; onStart installs the real handler on the button view, which also stops the
        // alert from closing on its own.
        builder.setPositiveButton(this.okCaption, new NoOpClickListener());
        // A negative caption argument hides the cloud button. The same test in onStart decides
        // whether its handler is installed, so both tests must stay in step. A missing argument
        // reads as 0 and still shows the button.
        if (this.cloudCaption >= 0) {
            builder.setNeutralButton(this.cloudCaption, new NoOpClickListener());
        }
        // Cancel reports empty strings with cancelled true.
        builder.setNegativeButton(this.cancelCaption, new ChooserCancelListener(this));

        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);

        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The cast relies on onCreateDialog returning an AlertDialog; with no dialog, nothing
        // below runs.
        final AlertDialog dialog = (AlertDialog)this.dialog;

        if (dialog != null) {
            // get last opened file name
            MainActivity activity = (MainActivity)this.getActivity();
            SharedPreferences pref = activity.getSettings();
            String uri = pref.getString("lastfileuri", "");
            String name = "";
            if (!uri.isEmpty()) {
                name = activity.getDisplayName(Uri.parse(uri));
            }
            // Example: a last uri whose display name is "Notes.kbb" prefills "Notes". With no
            // stored uri, or with a name like ".kbb" that strips to empty, the fallback is used.
            name = FileChooserDialog.stripExtension(name);
            if (name.isEmpty()) {		// nonempty fallback name
                name = "KnowledgeBase";
            }
            this.nameEdit.setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remember which file has been picked
                    final String dirPath = FileChooserDialog.this.currentDir.getAbsolutePath();
                    // Example: field text "Notes" and extensionList ".kbb" give "Notes.kbb". An
                    // empty field gives the fallback name, as with the cloud button.
                    final String fileName = (FileChooserDialog.this.nameEdit.getText().length() == 0 ? "KnowledgeBase" : FileChooserDialog.this.nameEdit.getText().toString()) +
                            ((FileChooserDialog.this.extensionList == null) ? "" : FileChooserDialog.this.extensionList);
                    // Existence is checked on the local path, and an existing file leads to a
                    // second alert instead of an immediate choice.
                    File file = new File(dirPath, fileName);
                    if (file.exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FileChooserDialog.this.getActivity());
                        String message = new MessageFormat(
                                FileChooserDialog.this.getActivity().getString(R.string.fileexistsmessagetemplate))
                                .format(new Object[]{fileName});
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.overwritefilecaption, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Overwrite confirmed: the chooser closes and the pair is reported
                                // with cancelled false.
                                FileChooserDialog.this.dismissInternal(false, false);
                                FileChooserDialog.this.callback.onPathChosen(FileChooserDialog.this.tag, dirPath, fileName, false);
                            }
                        });
                        builder.setNegativeButton(R.string.cancelfilecaption, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the overwrite reports empty strings with cancelled
                                // false and leaves the chooser open, so another name can be
                                // entered.
                                FileChooserDialog.this.callback.onPathChosen(FileChooserDialog.this.tag, "", "", false);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // file does not exist; do not ask for confirmation
                        FileChooserDialog.this.dismissInternal(false, false);
                        FileChooserDialog.this.callback.onPathChosen(FileChooserDialog.this.tag, dirPath, fileName, false);
                    }
                }
            });
            if (this.cloudCaption >= 0) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // display cloud service selector
                        MainActivity activity = (MainActivity) FileChooserDialog.this.getActivity();
                        // The suggested title uses the raw field text plus the suffix, with the
                        // same fallback as OK. Example: an empty field and suffix ".kbb" give
                        // "KnowledgeBase.kbb".
                        String name = FileChooserDialog.this.nameEdit.getText().toString();
                        if (name.isEmpty()) {			// nonempty fallback name
                            name = "KnowledgeBase";
                        }
                        if (FileChooserDialog.this.extensionList != null) {
                            name += FileChooserDialog.this.extensionList;
                        }
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.setType(FileChooserDialog.this.mimeType);
                        intent.putExtra(Intent.EXTRA_TITLE, name);
                        // Requests read, write and persistable grants on the document uri the
                        // picker returns.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        try {
                            activity.startActivityForResult(Intent.createChooser(intent,
                                    activity.getString(R.string.cloudselecttitle)), FileChooserDialog.this.cloudRequestCode);
                            // Dismissal happens only after the chooser activity has started, so
                            // when no app handles the intent, the exception is swallowed and this
                            // dialog stays open.
                            dismissInternal(false,false);
                        } catch (ActivityNotFoundException e) {
                            // no app can handle the request
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every close, whether after a choice, a cancel or a cloud handoff, and tells the
        // host through onDismissed.
        this.callback.onDismissed();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cleared first, so that a change of directory leaves no row highlighted.
        this.selectedFile = null;
        if (position >= 0 && position < this.entries.size()) {
            File file = this.entries.get(position);
            String name = file.getName();
            // The parent row has to be matched by name, because new File(DIRCAPTION) does not name
            // a directory on disk.
            if (file.isDirectory() || name.equals(DIRCAPTION)) {
                if (name.equals(DIRCAPTION)) {
                    // Going up replaces currentDir with its parent, and listEntries adds a parent
                    // row again only if the new directory itself has a parent.
                    file = this.currentDir.getParentFile();
                    this.currentDir = file;
                } else {
                    this.currentDir = file;
                }
                this.entries = this.listEntries(file);
                // A fresh adapter is needed because entries now refers to a new ArrayList that the
                // old adapter does not hold.
                FileListAdapter adapter = new FileListAdapter(this.getActivity(), this.entries);
                this.listView.setAdapter(adapter);
                this.selectedFile = null;
            } else {						// chosen name
                this.selectedFile = file;
                // Redraws the rows so that the highlight moves to the new selectedFile.
                this.listView.invalidateViews();
            }
            String abspath = this.currentDir.getAbsolutePath();
            // Example: "/storage/emulated/0" is shown as "/storage/emulated/0/", while the root
            // "/" gets no extra slash.
            if (this.currentDir.getParent() != null) {
                abspath += "/";
            }
            this.pathLabel.setText(abspath);
            // Only in FileSelector mode does a clicked file fill the name field, without its
            // extension; for example, "Notes.kbb" gives "Notes".
            if (this.mode == FileSelectDialog.ChooserMode.FileSelector && this.selectedFile != null) {   // update text field if file selected
                this.nameEdit.setText(FileChooserDialog.stripExtension(this.selectedFile.getName()));
            }
        }
    }

    /**
     * Returns the rows for parentDir: a parent row first when parentDir has a parent, then the
     * sorted children that are not hidden. Files are left out in DirectorySelector mode. When
     * listFiles returns null, as it does for a path that is not a readable directory, a fixed set
     * of storage directories is listed instead, and only the directories among them are shown.
     */
    public final ArrayList<File> listEntries(File parentDir){
        ArrayList<File> entrieslist = new ArrayList<File>();
        File[] entriesinenv;
        boolean selectfiles = true;

        if (this.fileFilter != null) {
            entriesinenv = parentDir.listFiles(this.fileFilter);
        } else {
            entriesinenv = parentDir.listFiles();
        }
        if (this.mode == FileSelectDialog.ChooserMode.DirectorySelector) {
            selectfiles = false;				// show directories only
        }
        if (entriesinenv == null) {
            ArrayList<File> list = new ArrayList<File>();
            list.add(Environment.getExternalStorageDirectory());
            list.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
            list.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
            list.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            list.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
            list.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
            list.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
            list.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS));
            list.add(Environment.getRootDirectory());
            entriesinenv = list.toArray(new File[list.size()]);
            selectfiles = false;			// show directories only
        }
        if (entriesinenv != null) {
            // File sorts by pathname, so rows appear in path order.
            Arrays.sort(entriesinenv);
        }
        if (parentDir.getParent() != null) {
            entrieslist.add(new File(DIRCAPTION));
        }
        if (entriesinenv != null) {
            for (File entry : entriesinenv) {
                // Directories always pass this test, and files pass only when selectfiles is true;
                // hidden entries are dropped afterwards.
                if (selectfiles || entry.isDirectory()) {
                    if (!entry.isHidden()) {
                        entrieslist.add(entry);
                    }
                }
            }
        }
        return entrieslist;
    }

    /**
     * Removes the text after the last dot by splitting on the final dot that is followed by at
     * least one non-dot character. Examples: "a.b.kbb" gives "a.b", "Notes" and "" are returned
     * unchanged, "Notes." keeps its trailing dot, and ".kbb" gives "".
     */
    public static String stripExtension(String fileName) {
        String result = fileName;

        if (fileName.contains(".")) {
            String[] parts = fileName.split("\\.(?=[^.]+$)");
            result = parts[0];
        }
        return result;
    }

    /**
     * Implemented by the host activity. onPathChosen receives empty strings on cancel or on a
     * declined overwrite; in this class, only the cancel button passes cancelled as true.
     */
    public interface FileChooserCallback {

        void onDismissed();

        void onPathChosen(String tag, String dirPath, String fileName, boolean cancelled);

    }

    public final class FileListAdapter extends ArrayAdapter<File> {

        public FileListAdapter(FragmentActivity context, ArrayList<File> list) {
            super(context, android.R.layout.simple_list_item_1, list);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int iconId = FileChooserDialog.this.fileIcon;
            // The base adapter supplies the row's TextView, whose default text is the File's full
            // path; it is replaced below with the bare name.
            TextView textView = (TextView) super.getView(position, convertView, parent);
            // Reads from the outer entries, which is the list each adapter was built over, so the
            // positions agree.
            if (FileChooserDialog.this.entries.get(position) != null) {
                String name = FileChooserDialog.this.entries.get(position).getName();
                textView.setText(name);
                if (FileChooserDialog.this.entries.get(position).isDirectory()) {
                    iconId = FileChooserDialog.this.directoryIcon;
                    textView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // Identity comparison: only the File object stored in entries and clicked is
                    // highlighted, which works because selectedFile is taken from entries.
                    if (FileChooserDialog.this.entries.get(position) == FileChooserDialog.this.selectedFile) {
                        textView.setBackgroundColor(Color.LTGRAY);
                    } else {
                        textView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                if (name.equals(FileChooserDialog.DIRCAPTION)) {
                    iconId = FileChooserDialog.this.directoryIcon;
                }
                // An icon id of 0 or less, as when an icon argument is missing, leaves the row
                // without an icon.
                if (iconId > 0) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(FileChooserDialog.this.getActivity().getResources().getDrawable(iconId), null, null, null);
                }
            }
            return textView;
        }
    }
}
