/*
 * Shows the NG word list kept by NgWordRegistry in a ListView and lets the user add, edit, delete,
 * clear, import and export entries. The adapter and the registry hold the same strings in the same
 * order, so each change is made to both, then the registry is saved and the list is refreshed. Add
 * and edit open a SettingDialogFragment that is given mHandler. handleMessage acts on message
 * codes 13 (add), 14 (edit at arg1) and 15 (delete at arg1), with the text in obj. Import and
 * export use a file named NGWORD.conf in the folder from the filer_default_path preference.
 */
package com.dalnonix.nicojplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalnonix.nicojplayer.util.ConfFileListDialog;
import com.dalnonix.nicojplayer.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class NgWordSettingActivity extends FragmentActivity  implements Handler.Callback{

    private ArrayAdapter<String> mAdapter;
    private ListView mListView;
    private ImageButton mBackButton;
    private Button mAddButton;
    private Button mAllDeleteButton;

    /**
     * Passed to every SettingDialogFragment this screen opens, and released and nulled in
     * onDestroy.
     */
    private HandlerWrapper mHandler = new HandlerWrapper(this);

    /**
     * Shared instance from getInstance; its list order must match the adapter's, because edits and
     * deletes address both by the same position.
     */
    NgWordRegistry mNgWordRegistry;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try{
			// Detaches the adapter before clearing it, so the list view no longer refers to it.
			if ( mListView != null ){
				mListView.setAdapter( null );
				mListView = null;
			}

			if ( mAdapter != null ){
				mAdapter.clear();
				mAdapter = null;
			}

			mHandler.release();
			mHandler = null;

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case 13:
		{
			// The duplicate check runs against the registry, not the adapter; a duplicate only
			// raises a toast and changes nothing.
			if ( mNgWordRegistry.checkDuplicateData( msg.obj.toString() ) ){
				Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
			}else{
				// Appending to both keeps the new entry at the same last index in the adapter and
				// the registry.
				mAdapter.add( msg.obj.toString());
				mNgWordRegistry.addData(msg.obj.toString());
				mNgWordRegistry.save();
				mAdapter.notifyDataSetChanged();
			}
		}
		break;

		case 14:
		{
			// arg1 is the list position the edit dialog was opened for.
			String orginalData = mAdapter.getItem(msg.arg1); 
			// Unchanged text saves nothing. For example, editing "abc" at position 2 into "abd"
			// replaces index 2 in both the adapter and the registry.
			if ( !msg.obj.toString().equals( orginalData ) ){
				if ( mNgWordRegistry.checkDuplicateData( msg.obj.toString() ) ){
					Toast.makeText(this, R.string.message_duplicate_data, Toast.LENGTH_LONG).show();
				}else{
					// remove by value drops the first equal string, which is the one at arg1
					// because duplicates are never accepted; insert then puts the new text back at
					// that same position.
					mAdapter.remove( orginalData );
					mAdapter.insert(msg.obj.toString(), msg.arg1);
					mNgWordRegistry.setData(msg.obj.toString(), msg.arg1);
					mNgWordRegistry.save();
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		break;

		case 15:
		{
			// The adapter removes by value and the registry by index; both refer to the same entry
			// because the two lists stay aligned.
			mAdapter.remove( mAdapter.getItem(msg.arg1));
			mNgWordRegistry.removeData(msg.arg1);
			mNgWordRegistry.save();
			mAdapter.notifyDataSetChanged();
		}
		break;

		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ng_setting);


        // getActionBar exists only from Honeycomb on, so older devices skip the Up arrow.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
    		getActionBar().setDisplayHomeAsUpEnabled(true);
        }

		mNgWordRegistry = NgWordRegistry.getInstance(this);
		ArrayList<String> imputs = mNgWordRegistry.getList();

        mAdapter = new ArrayAdapter<String>(this ,android.R.layout.simple_list_item_1 );

        // ArrayAdapter.addAll exists only from Honeycomb on; older versions add the items one at a
        // time.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			mAdapter.addAll( imputs );
        }else{
	        for( String nw : imputs){
	        	mAdapter.add(nw);
	        }
        }

		mListView = (ListView) findViewById(R.id.listViewNg);
		mListView.setAdapter( mAdapter );

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		        // 選択されたアイテムを取得します
		        ListView listView = (ListView) adapterView;
		        // The edit dialog gets the tapped position and its current text, so an edit result
		        // can name the entry by arg1.
		        String item = (String) listView.getItemAtPosition(position);
		        SettingDialogFragment sDialogFragment = new SettingDialogFragment();
		        sDialogFragment.setHandler( mHandler );
		        sDialogFragment.setArg1(position);
		        sDialogFragment.setText1(item);
		        sDialogFragment.show(getSupportFragmentManager() , String.valueOf(4) );
		    }
		});
		
		mBackButton = (ImageButton) findViewById( R.id.button_ng_back );
        // On Honeycomb and later the action bar home item closes the screen through
        // onOptionsItemSelected, so the on-screen back button is hidden.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
        	mBackButton.setVisibility(View.GONE);
        }else{
        	mBackButton.setOnClickListener(new View.OnClickListener() {

        		@Override
        		public void onClick(View v) {
        			finish();
        		}
        	});
        }

        

        
		mAddButton = (Button) findViewById( R.id.button_ng_add );
		mAddButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The limit comes from the pref_max_ng resource; for example, with a limit of 3
				// and 3 stored words the add dialog is refused. The add dialog gets no position or
				// text.
				if ( mNgWordRegistry.getSize() >= NgWordSettingActivity.this.getResources().getInteger(R.integer.pref_max_ng )){
					Toast.makeText(NgWordSettingActivity.this.getApplicationContext(), R.string.message_max_data, Toast.LENGTH_LONG).show();
		        }else{
					SettingDialogFragment sDialogFragment = new SettingDialogFragment();
			        sDialogFragment.setHandler( mHandler );
		            sDialogFragment.show(getSupportFragmentManager() , String.valueOf(3) );
		        }
				
			}
		});
        
		mAllDeleteButton = (Button) findViewById( R.id.button_ng_all_delete );
		mAllDeleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// With an empty list the button does nothing; otherwise OK in the confirmation
				// clears the adapter and the registry and saves the empty registry.
				if ( mNgWordRegistry.getSize() > 0 ){
					//ダイアログオブジェクトを生成
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NgWordSettingActivity.this);

					//OK/Cancelボタンを配置
					alertDialogBuilder.setTitle(R.string.confirm);
					alertDialogBuilder.setMessage(R.string.message_confirm_delete);
					alertDialogBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mAdapter.clear();
							mNgWordRegistry.clearData();
							mNgWordRegistry.save();
							mAdapter.notifyDataSetChanged();
						}
					});

					alertDialogBuilder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alertDialogBuilder.setCancelable(true);
					//ダイアログの作成
					AlertDialog alertDialog = alertDialogBuilder.create();

					//ダイアログを表示
					alertDialog.show();
				}
				
			}
		});

		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_ng_setting, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;

		case R.id.menu_export:
			setConfirmExportDialog();
			break;

		case R.id.menu_import:
		{

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The preferred folder falls back to the work directory, and a trailing "/" is
			// appended before the path is given to the file dialog.
			String defaultPath = pref.getString("filer_default_path", FileUtil.getWorkDir(this) ) + "/";

			// The file list dialog is built for files named NGWORD.conf.
			ConfFileListDialog  confFileListDlg = new ConfFileListDialog( NgWordSettingActivity.this, "NGWORD.conf" );
			confFileListDlg.show( defaultPath , defaultPath);

			confFileListDlg.setOnFileListDialogListener( new ConfFileListDialog.onFileListDialogListener() {
				@Override
				public void onClickFileList(File file) {
					// A null file is ignored. After a successful import the adapter is rebuilt
					// from the registry's list, and after a failed one the list is left as it was.
					if ( file != null ) {
						if ( mNgWordRegistry.importFile(file.getAbsolutePath())){
					        ArrayList<String> imputs = mNgWordRegistry.getList();
                            mAdapter.clear();
					        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
								mAdapter.addAll( imputs );
					        }else{
						        for( String nw : imputs){
						        	mAdapter.add(nw);
						        }
					        }
							mAdapter.notifyDataSetChanged();
							Toast.makeText(NgWordSettingActivity.this.getApplicationContext(), getString(R.string.message_import_complete), Toast.LENGTH_LONG).show();
					        
						}else{
							Toast.makeText(NgWordSettingActivity.this.getApplicationContext(), getString(R.string.message_fail_import), Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}

		break;

		}
		return true;
	}

	private void setConfirmExportDialog() {
		//ダイアログオブジェクトを生成
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NgWordSettingActivity.this);

		//OK/Cancelボタンを配置
		alertDialogBuilder.setTitle(R.string.confirm);
		alertDialogBuilder.setMessage(R.string.message_confirm_export);
		alertDialogBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Export always writes NGWORD.conf in the preferred folder, or in the work
				// directory if none is set, and both toasts show that full path.
				String filePath =  pref.getString("filer_default_path", FileUtil.getWorkDir( getApplicationContext() )) + "/NGWORD.conf";

				if ( mNgWordRegistry.exportFile( filePath ) ) {
					Toast.makeText(NgWordSettingActivity.this, getString(R.string.message_export_complete) + "\r\n\r\n" + filePath , Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(NgWordSettingActivity.this, getString(R.string.message_fail_export) + "\r\n\r\n" + filePath , Toast.LENGTH_LONG).show();
				}
			}
		});

		alertDialogBuilder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialogBuilder.setCancelable(true);
		//ダイアログの作成
		AlertDialog alertDialog = alertDialogBuilder.create();

		//ダイアログを表示
		alertDialog.show();
	}



}
