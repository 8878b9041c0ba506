/*
 * Shows a dialog for choosing a destination folder on external storage for the file named in
 * ActivityRecordShow.contextJobFile. Each folder is opened through openFolder, starting at the
 * main_path string resource. openFolder checks the storage state, then lists and sorts the folder.
 * It hands the result to fillFolder, which builds rows for the subfolders and replaces the whole
 * content view. Tapping a row calls openNewFolder to go down or up a level. The move button passes
 * the folder in the static ACTIVE_DIRECTORY back through
 * ActivityRecordShow.contextJobFileActiveDirectory and closes the dialog; the close button
 * dismisses without writing anything back.
 */
package com.cysavik.fastrecord;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MoveFileForm extends Dialog{

	Context ctx;
	
	/**
	 * Static, so every instance shares it; the constructor reads it from ActivityRecordShow, and
	 * the header text is built from it.
	 */
	private static String CONTEXT_JOB_FILE;
	
	/**
	 * The folder now on screen, set by fillFolder after each listing that gets that far;
	 * newMoveFile hands this value out. Because it is static, a new dialog keeps the last dialog's
	 * value until its own first listing succeeds.
	 */
	private static File ACTIVE_DIRECTORY;
	
	LinearLayout mainLayoutShow;
	LinearLayout contentLayoutButton;
	LinearLayout contentLayoutPuth;
	
	LinearLayout.LayoutParams paramsMainLayoutShow;
	LinearLayout.LayoutParams paramsMoveFileMove;
	LinearLayout.LayoutParams paramsMoveFileClose;
	LinearLayout.LayoutParams paramsMoveFileTextTop;
	LinearLayout.LayoutParams paramsMoveFileTextPuth;
	LinearLayout.LayoutParams paramsLV;
	
	Button moveFileMove;
	Button moveFileClose;
	TextView moveFileTextTop;
	TextView moveFileTextPuth;
	
	ListView lv;
	ArrayList<Row> tmpRow;
	
	int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	int FP = LinearLayout.LayoutParams.FILL_PARENT;
	
	/**
	 * updateFlashAccess refreshes both flags before each listing; openFolder goes ahead only when
	 * boolFlashWrite is true.
	 */
	boolean boolFlashAccess	= false;
	boolean boolFlashWrite	= false;
	
	public MoveFileForm(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ctx = context;
		
		// This must be read before openFolder runs, because voidContentLayout builds the header
		// text from CONTEXT_JOB_FILE.
		CONTEXT_JOB_FILE = ActivityRecordShow.contextJobFile;
		
		openFolder(ctx.getString(R.string.main_path));
	}

	/**
	 * Storage state is checked again on every call, so removing the card between taps stops
	 * navigation and shows the toast. Any exception while listing or building the view is
	 * swallowed and the previous screen stays. Read-only or unmounted storage also keeps the
	 * previous screen and only shows the toast.
	 */
	private void openFolder(String strNewFolder) {
		updateFlashAccess();
		if(boolFlashWrite){
        	try	{
        		File newFolder = new File(strNewFolder);
        		File[] arrayFileList = newFolder.listFiles();
        		// A folder that can't be listed shows as empty, with its ".." row.
        		if(arrayFileList == null) arrayFileList = new File[0];
                // File objects sort by path name, so the subfolders appear in that order.
                Arrays.sort(arrayFileList);
                fillFolder(arrayFileList, strNewFolder);
            }catch(Exception e) { }
        }else{
        	myToast("Error move");
        }
	}

	//заповнюємо список папок
    private void fillFolder(File[] fileFill, String strPaht){
    	// Each folder gets a fresh list. The adapter and openNewFolder index this same list, so a
    	// tapped position always matches its row.
    	tmpRow = null;
    	tmpRow = new ArrayList<Row>();
    	
    	boolean boolAndSDCard = (new File(strPaht).getParent() != null);
    	boolean strEqualsSDCard = strPaht.equals("/sdcard");
    	// Adds an up row unless the path is a root or exactly "/sdcard". For "/sdcard/FastRecord"
    	// the row points to "/sdcard"; at "/sdcard" or "/" there is no up row. It is added first,
    	// so when present it is at position 0.
    	if(	 (boolAndSDCard) & (!strEqualsSDCard) )	 {	tmpRow.add(new Row("..", new File(strPaht).getParentFile().getAbsolutePath(), R.drawable.folder_up_32));}

    	if(fileFill == null)	{	return;	}
    	
    	// Only directories become rows; plain files are not listed.
    	for(File file : fileFill) {
    	    if (file.isDirectory())
    	    	tmpRow.add(new Row(file.getName(), file.getAbsolutePath(), R.drawable.folder_32));
    	}

    	// Each navigation builds a new ListView and adapter instead of refreshing the old ones.
    	lv = new ListView(ctx);
    	lv.setCacheColorHint(Color.TRANSPARENT);
    	
    	lv.setAdapter(new myAdapter(ctx, tmpRow));
    	
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				openNewFolder(position);
			}
    	});
    	
    	// Set only after the listing and rows were built, so it matches the path label set just
    	// below.
    	ACTIVE_DIRECTORY = new File(strPaht);
    	
    	// The layouts are rebuilt first because voidContentLayout creates moveFileTextPuth.
    	// Setting its text before this would reach a view about to be replaced, or null on the
    	// first call.
    	mainLayoutShowNull();
    	voidContentLayout();
    	
    	moveFileTextPuth.setText(strPaht);
    	
    	paramsLV = new LinearLayout.LayoutParams(FP, FP);
    	paramsLV.weight = 1;
    	
    	// The views stack as header, path bar, list, then buttons. The list's weight of 1 lets it
    	// take the remaining height, which keeps the buttons at the bottom.
    	mainLayoutShow.addView(moveFileTextTop, paramsMoveFileTextTop);
    	mainLayoutShow.addView(contentLayoutPuth);
    	mainLayoutShow.addView(lv, paramsLV);
    	mainLayoutShow.addView(contentLayoutButton);
    	setContentView(mainLayoutShow, new ViewGroup.LayoutParams(FP, FP));
    }
    
    private void mainLayoutShowNull(){
    	mainLayoutShow = null;
    	mainLayoutShow = new LinearLayout(ctx);
    	mainLayoutShow.setOrientation(LinearLayout.VERTICAL);
    	mainLayoutShow.setBackgroundColor(Color.rgb(214, 215, 214));
    	mainLayoutShow.setGravity(Gravity.TOP);
    }

    private void voidContentLayout(){
    	//шлях
    	contentLayoutPuth = new LinearLayout(ctx);
    	contentLayoutPuth.setOrientation(LinearLayout.HORIZONTAL);
    	contentLayoutPuth.setGravity(Gravity.LEFT);
    	contentLayoutPuth.setBackgroundColor(Color.WHITE);
    	//кнопки
    	contentLayoutButton = new LinearLayout(ctx);
    	contentLayoutButton.setOrientation(LinearLayout.HORIZONTAL);
    	contentLayoutButton.setGravity(Gravity.CENTER_HORIZONTAL);
    	//movefilemove
    	moveFileMove = new Button(ctx);
    	moveFileMove.setText(ctx.getString(R.string.dialog_move_file_btn_move));
    	paramsMoveFileMove = new LinearLayout.LayoutParams(FP, WC);
    	// Both buttons have a weight of 50, so they split the row evenly.
    	paramsMoveFileMove.weight = 50;
    	moveFileMove.setOnClickListener(new View.OnClickListener() 	{
			public void onClick(View v) {
				newMoveFile();
			}
		});
    	//moveFileClose
    	moveFileClose = new Button(ctx);
    	moveFileClose.setText(ctx.getString(R.string.dialog_move_file_btn_close));
    	paramsMoveFileClose = new LinearLayout.LayoutParams(FP, WC);
    	paramsMoveFileClose.weight = 50;
    	moveFileClose.setOnClickListener(new View.OnClickListener() 	{
			public void onClick(View v) {
				dismiss();
			}
		});
    	//moveFileTextTop
    	moveFileTextTop = new TextView(ctx);
    	moveFileTextTop.setText(ctx.getString(R.string.dialog_move_file_move) + " " + 
   			 CONTEXT_JOB_FILE + " " +  ctx.getString(R.string.dialog_move_file_to)	);
    	moveFileTextTop.setTextColor(Color.BLACK);
    	moveFileTextTop.setTextSize(14);
    	moveFileTextTop.setGravity(Gravity.LEFT);
    	paramsMoveFileTextTop = new LinearLayout.LayoutParams(FP, WC);
    	paramsMoveFileTextTop.topMargin = paramsMoveFileTextTop.bottomMargin = 1;
    	paramsMoveFileTextTop.leftMargin = paramsMoveFileTextTop.rightMargin = 1;
    	//moveFileTextPuth
    	moveFileTextPuth = new TextView(ctx);
    	// Placeholder only; fillFolder overwrites it with the real path right after this method
    	// returns.
    	moveFileTextPuth.setText("sdcard/");
    	moveFileTextPuth.setTextColor(Color.BLACK);
    	moveFileTextPuth.setTextSize(12);
    	moveFileTextPuth.setGravity(Gravity.CENTER_VERTICAL);
    	paramsMoveFileTextPuth = new LinearLayout.LayoutParams(FP, WC);
    	paramsMoveFileTextPuth.topMargin = paramsMoveFileTextPuth.bottomMargin = 5;
    	paramsMoveFileTextPuth.leftMargin = paramsMoveFileTextPuth.rightMargin = 1;
    	
    	contentLayoutPuth.addView(moveFileTextPuth, paramsMoveFileTextPuth);
    	
    	// Close is added before Move, so Close sits on the left.
    	contentLayoutButton.addView(moveFileClose, paramsMoveFileClose);
    	contentLayoutButton.addView(moveFileMove, paramsMoveFileMove);
    }
    
    //відкриваємо нову папку
    private void openNewFolder(int selectPosition){
    	// Guards against an empty list, where there is no row to look up.
    	if(tmpRow.size() < 1)		{	return;	}
    	Row clickRow = tmpRow.get(selectPosition);
        if(clickRow.getFile() != "null"){	openFolder(clickRow.getFile());	}
    }
    
    private void newMoveFile(){
    	
    	// If the folder disappeared after it was listed, nothing is passed back and the dialog
    	// stays open.
    	if((ACTIVE_DIRECTORY.exists()) & (ACTIVE_DIRECTORY.isDirectory())){		
    		// The result goes out through this static field on ActivityRecordShow rather than a
    		// return value.
    		ActivityRecordShow.contextJobFileActiveDirectory = ACTIVE_DIRECTORY;
    		dismiss();
    	}
    }
    
    private void updateFlashAccess(){
    	//перевіряємо чи можна писати, читати
    	String stateFlash = Environment.getExternalStorageState();
    	
        //якщо можна читати і писати - виставляємо boolFlashWrite в true
    	if (Environment.MEDIA_MOUNTED.equals(stateFlash)) {
    		boolFlashWrite = true; 	boolFlashAccess = true;
    	//якщо можна тільки читати - виставляємо boolFlashAccess в true
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(stateFlash)) {
        	boolFlashAccess = true;	boolFlashWrite = false;
        //в інших випадках - в false
        } else {
        	boolFlashWrite = false;	boolFlashAccess = false;
        }
    }
    
    private void myToast(String tmpTextShow){
    	// The toast appears only when FastRecord.boolShowToast() returns true, so the error can
    	// pass with no message.
    	if(FastRecord.boolShowToast()){	Toast.makeText(ctx, tmpTextShow, Toast.LENGTH_LONG).show();	}
    }
    
	//содержит ид ресурса, текст и путь
	public class Row {
		private String text;
		private String file;
		private int resid;
		
		/**
		 * file holds an absolute path; text is the label shown, which is ".." for the up row.
		 */
		Row(String tx, String fl, int id) {
			text	= tx;
			file	= fl;
			resid	= id;
		}
		
		public int	 	getDwId()	{	return resid;	}
		public String 	getText()	{	return text;	}
		public String 	getFile()	{	return file;	}
		
		public boolean isSelectable() {	 return true;	} 
	} //Row
	
	/**
	 * Keeps a reference to the list passed in, not a copy, so it reads the rows fillFolder just
	 * built.
	 */
	public class myAdapter extends BaseAdapter {

		
		private Context ctx;
		private ArrayList<Row> tmpRow;
		
		private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;	
		
		
		public myAdapter(Context context, ArrayList<Row> list) {
			ctx		= context;
			tmpRow	= list;	
		}
		
		// размер списка
		public int getCount() {
			int tmpCount = 0;
			// A null list counts as zero rows instead of throwing.
			try {	tmpCount = tmpRow.size();	} catch (Exception e) {}
			return tmpCount;
		}
		// пункт списка
		public Object getItem(int position) {
			return tmpRow.get(position);
		}

		// id пункта списка
		public long getItemId(int position) {
			return position;
		}


		// вывод
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Builds new views on every call and ignores convertView, so no row views are reused.
			LinearLayout layout = new LinearLayout(ctx);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			
			Row rw = tmpRow.get(position);
			
			ImageView iv = new ImageView(ctx);
			// A resource id of 0 or less leaves the icon empty; fillFolder gives every row a
			// drawable.
			if (rw.getDwId() > 0)
			iv.setImageResource(rw.getDwId());
			iv.setPadding(0, 2, 5, 0);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(WC, WC);
			param.topMargin = 5;	param.bottomMargin = 5;
			layout.addView(iv, param);
			
			TextView txv = new TextView(ctx);
			txv.setText(rw.getText());
			txv.setTextColor(Color.rgb(33, 33, 33));
			txv.setTextSize(15);
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(WC, WC);
			param2.leftMargin = 5;	param2.topMargin = 5;	param2.bottomMargin = 5;
			layout.addView(txv, param2);
			
			
			return layout;
		}
	}
    
}//MoveFileForm
