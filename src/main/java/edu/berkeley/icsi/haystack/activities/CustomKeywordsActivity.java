package edu.berkeley.icsi.haystack.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.berkeley.icsi.haystack.R;
import edu.berkeley.icsi.haystack.arrayadapters.KeywordsListAdapter;
import edu.berkeley.icsi.haystack.procmonitor.Constants;
import edu.berkeley.icsi.haystack.services.GlobalState;
import edu.berkeley.icsi.haystack.services.IntelligenceService;
import edu.berkeley.icsi.haystack.utils.ObjectSerializer;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Lists user-defined keywords. They are stored as a serialized keyword-to-type HashMap under
 * "UserKeywordList" in "CustomKeywords_SharedPref". The static map, list and adapter are changed
 * directly by the dialog classes below.
 */
public class CustomKeywordsActivity extends AppCompatActivity {
    private final static String TAG = "Haystack.GUI.CustomKeywordsActivity";
    public static HashMap<String,String> keywordDictionary = new HashMap<>();
    private static final int MIN_STRING_LENGTH = 6;
    private static final boolean DEBUG = false;
    ListView listView;
    public static ArrayList<String> userValues = new ArrayList<>();
    public static KeywordsListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_keywords);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.listViewKeywords);

        SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREF_KEYWORDS, Context.MODE_PRIVATE);
        try {
            // The default is an empty serialized map, so a first run yields no keywords. If
            // deserializing fails, the previous static map contents stay in place.
            keywordDictionary = (HashMap<String, String>) ObjectSerializer.deserialize(prefs.getString(Constants.CUSTOM_KEYWORD_LIST, ObjectSerializer.serialize(new HashMap<String, String>())));
        } catch (Exception e) {
            Log.i(TAG, "Error retrieving shared prefs: " + e.getMessage(), e);
            e.printStackTrace();
        }

        // This is a snapshot of the keys, taken in HashMap order. It has to be refilled after
        // every change to keywordDictionary.
        userValues = new ArrayList<>(keywordDictionary.keySet());
        adapter = new KeywordsListAdapter(CustomKeywordsActivity.this,
                userValues);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Each list item is the keyword string itself, which is also the map key.
                String itemValue = (String) listView.getItemAtPosition(position);
                RemoveCustomKeyword.newInstance(itemValue).show(((Activity) view.getContext()).getFragmentManager(),
                        null);
            }
        });


    }

    /**
     * The clicked view's context is cast to Activity to host the dialog.
     */
    public void openCustomKeywordDialog(View view) {
        AddCustomKeywordDialog.newInstance().show(((Activity) view.getContext()).getFragmentManager(),
                null);
    }

    //Dialog for adding a custom keyword
    public static class AddCustomKeywordDialog extends DialogFragment {

        public static AddCustomKeywordDialog newInstance() {
            AddCustomKeywordDialog fragment = new AddCustomKeywordDialog();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            super.onCreateDialog(savedInstanceState);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_keyword_add, null);
            // The builder's context is used for resources and for the same preferences file as
            // onCreate.
            final Context context = builder.getContext();

            final EditText keywordValueBox = (EditText) (v.findViewById(R.id.keyword_addKeywordValueBox));
            final EditText keywordTypeBox = (EditText) (v.findViewById(R.id.keyword_addKeywordTypeBox));

            keywordValueBox.setFocusableInTouchMode(true);
            keywordValueBox.requestFocus();

            final SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREF_KEYWORDS, Context.MODE_PRIVATE);

            builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String k = keywordValueBox.getText().toString().trim();
                    String t = keywordTypeBox.getText().toString();

                    // Keywords shorter than MIN_STRING_LENGTH (6) characters only get a toast.
                    // Nothing is stored.
                    if (k == null || k.length() < CustomKeywordsActivity.MIN_STRING_LENGTH) {
                        String msg = context.getResources().getString(R.string.keywordTooShort);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Types need at least 4 characters. Otherwise the toast is shown and nothing
                    // is saved.
                    if (t == null || t.length() < 4) {
                        WordUtils.capitalize(t);
                        String msg = context.getResources().getString(R.string.invalidKeywordType);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    } else {

                        // For a duplicate keyword the existing type is kept. The save and reload
                        // below still run.
                        if (!keywordDictionary.containsKey(k)) {
                            keywordDictionary.put(k, t);
                        } else {
                            String msg = context.getResources().getString(R.string.existingKeyword);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }

                        // The list is refilled in place, so the list object given to the adapter
                        // in onCreate is the one updated.
                        userValues.clear();
                        userValues.addAll(keywordDictionary.keySet());
                        adapter.notifyDataSetChanged();

                        SharedPreferences.Editor editor = prefs.edit();

                        try {
                            // If serialization throws, no new value is put and commit keeps the
                            // previously stored list.
                            editor.putString(Constants.CUSTOM_KEYWORD_LIST, ObjectSerializer.serialize(keywordDictionary));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        editor.commit();
                        // The reload happens only after commit, and only while the VPN is enabled.
                        if (GlobalState.VPN_ENABLED) {
                            IntelligenceService.getContainer(Constants.KEYWORDS_CONTAINER).load();
                        }
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                }
            });
            builder.setView(v);
            AlertDialog alertDialog = builder.create();
            return alertDialog;
        }
    }

    //Dialog for removing the custom keyword
    public static class RemoveCustomKeyword extends DialogFragment {
        /**
         * Placeholder that onCreateDialog replaces from the arguments.
         */
        String keyword = "keywordValue";

        public static RemoveCustomKeyword newInstance(String keyword_) {
            RemoveCustomKeyword fragment = new RemoveCustomKeyword();
            // Passing any arguments into the fragment ( setArguments(args) )
            Bundle args = new Bundle();
            // This key must match the one read in onCreateDialog.
            args.putString("keywordValue", keyword_);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            super.onCreateDialog(savedInstanceState);
            // The keyword is read from the arguments so it is available again if the fragment is
            // recreated.
            keyword = getArguments().getString("keywordValue");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_keyword_removal, null);
            final Context context = v.getContext();
            final TextView warning = (TextView) v.findViewById(R.id.removal_warning);
            warning.setText(context.getResources().getString(R.string.keywordRemovalWarning) + " " + keyword + "?");

            TextView header = (TextView) v.findViewById(R.id.dialogHeader);
            header.setText(R.string.keyword_removal_header);

            builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Removing a key that is not present leaves the map unchanged. The save,
                    // reload and list refresh still run.
                    keywordDictionary.remove(keyword);
                    final SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREF_KEYWORDS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    try {
                        editor.putString(Constants.CUSTOM_KEYWORD_LIST, ObjectSerializer.serialize(keywordDictionary));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    editor.commit();
                    if (GlobalState.VPN_ENABLED) {
                        IntelligenceService.getContainer(Constants.KEYWORDS_CONTAINER).load();
                    }
                    userValues.clear();
                    userValues.addAll(keywordDictionary.keySet());
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                }
            });
            builder.setView(v);
            AlertDialog alertDialog = builder.create();
            return alertDialog;
        }
    }
}
