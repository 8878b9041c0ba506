/*
 * Lets the user browse folders on external storage and save one as a preference. The constructor
 * reads the stored path, with "/sdcard/" as the default, and calls openFolder. openFolder checks
 * the storage state, lists and sorts the folder, records its path in useUriFile and passes the
 * entries to fillFolder. fillFolder rebuilds the whole view tree on every call: a Row list, a
 * ListView whose clicks go through openNewFolder back into openFolder, the path label and the
 * Cancel/Use buttons. Use saves useUriFile through setUseNewReadFolder.
 */
package com.cysavik.fastrecord;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder picker dialog. Only directories are listed, and "Use" stores the shown path under
 * prefWriteFolder when folderType is "write", otherwise under prefReadFolder.
 */
@SuppressWarnings("deprecation")
class DialogReadFolder extends Dialog {
	
	/**
	 * Static, so it is shared by every instance of the dialog; each constructor reassigns it to
	 * the default SharedPreferences of the context it is given.
	 */
	private static SharedPreferences preferences;
	
	//обрабатываем вывод файлов и папок
	ArrayList<Row> tmpRow;
	ListView lv;
	
	/**
	 * Path of the folder now shown. It is set only after a directory was listed, and it stays null
	 * until then, so Use saves nothing.
	 */
	String useUriFile;
	
	LinearLayout mainLayoutShow;
	LinearLayout.LayoutParams paramsMainLayoutShow;
	
	TextView moveFileTextTop;
	LinearLayout.LayoutParams paramsMoveFileTextTop;
	
	LinearLayout contentLayoutPuth;
	TextView moveFileTextPuth;
	LinearLayout.LayoutParams paramsMoveFileTextPuth;
	
	LinearLayout.LayoutParams paramsLV;
	
	LinearLayout contentLayoutButton;
	Button moveFileMove;
	LinearLayout.LayoutParams paramsMoveFileMove;
	
	Button moveFileClose;
	LinearLayout.LayoutParams paramsMoveFileClose;
	
	/**
	 * Short aliases for the layout size constants, used by every LayoutParams below.
	 */
	int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	int FP = LinearLayout.LayoutParams.FILL_PARENT;
	
	/**
	 * The constructor overwrites this default with the key that matches folderType.
	 */
	String prefFolderKey = "prefReadFolder";
	
	public DialogReadFolder(Context ctx, String folderType) {
		super(ctx);
		
		// Any value other than "write", in any letter case, selects the read key. folderType must
		// not be null, because equalsIgnoreCase is called on it.
		if(folderType.equalsIgnoreCase("write"))
		{
			prefFolderKey = "prefWriteFolder";
			setTitle(ctx.getString(R.string.textSettingsMPRecFolder));
		}
		else
		{
			prefFolderKey = "prefReadFolder";
			setTitle(ctx.getString(R.string.textSettingsMPReadFolder));
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// ctx must be set before openFolder runs, because fillFolder and the layout helpers create
		// their views with it.
		this.ctx = ctx;
		
		// нужно проверить настройки и путь
		String newPathForReadFolder = preferences.getString(prefFolderKey, "/sdcard/"); 
		
		// открываем указанную папку 
		openFolder(newPathForReadFolder);
		
	}
	
	// * *** *** ИНФОРМАЦИЯ О SDCARD *** *** * //
	boolean boolFlashAccess = false;
	/**
	 * openFolder reads only boolFlashWrite; boolFlashAccess is set by updateFlashAccess but is not
	 * read in this class.
	 */
	boolean boolFlashWrite = false;
	// * *** * * * *** * * * * * * *** * * * * //
	
	private void openFolder(String str_open_folder) {
		
		// The state is re-read on every navigation. When storage is read-only or unmounted,
		// nothing is listed and the current view stays as it is.
		updateFlashAccess();
		
		try {
			
			if(boolFlashWrite == true) // если есть доступ к флешке
			{
				// A path that is not an existing directory, such as a plain file or a removed
				// folder, falls back to "/sdcard/" through the else branch.
				File d = new File(str_open_folder);
				
				if(d.isDirectory()) {
					// создаем и сортируем содержимое папки
					File[] fFolder = d.listFiles();
					// A folder that can't be listed shows as empty, with its ".." row.
					if(fFolder == null) fFolder = new File[0];
					// Sorting uses File order, which compares path strings, so on Android "B"
					// comes before "a".
					Arrays.sort(fFolder);
					
					// обновляем переменную пути
					useUriFile = d.toString(); 
					
					// заполняем папку содержимым
					fillFolder(fFolder, str_open_folder); 
				}
				else
				{
					// создаем основной путь к папке
					str_open_folder = "/sdcard/";					
					// запускаем рекурсию
					openFolder(str_open_folder); 
				}
			}
		} catch (Exception e) {	}
	}

	/**
	 * Each call replaces tmpRow with a new list, so the adapter and the click handler always index
	 * rows of the folder now shown.
	 */
	private void fillFolder(File[] fFileClick, String pth) {
		// список с содержимым папки
		tmpRow = null;
		tmpRow = new ArrayList<Row>();
				
		// если не sdcard в делая добавляем не нее кнопку на возврат на уровень вверх
		if((new File(pth).getParent() != null) & 
				(pth.equals("/sdcard") == false) &
				(pth.equals("/sdcard/") == false)) 
		{
			// The ".." row holds the parent's absolute path. It is left out when pth has no parent
			// (the filesystem root) and for "/sdcard" with or without the trailing slash. For
			// example, pth "/sdcard/Music" gives a ".." row that opens "/sdcard".
			tmpRow.add(new Row("..",
				(new File(pth).getParentFile().getAbsolutePath()), R.drawable.folder_up_32)); 
		}
		
		// openFolder never passes null here, because it replaces a null listing with an empty
		// array.
		if(fFileClick != null) 	
		{
			// Заполняем список папка, если они есть 
			for(File file:fFileClick)
			{
				// Plain files and names that start with "." are skipped, so only visible folders
				// appear, in the order of the sorted array and after any ".." row.
				if((file.isDirectory()) && 
						(file.getName().startsWith(".") == false)) 
				{
					tmpRow.add(new Row(file.getName(), 
							file.getAbsolutePath(), R.drawable.folder_32)); 
				}	
			}
			
			// создаем список
			// устанавливаем отображение для списка
			// подключаем слушатель выбора пункта списка
			lv = new ListView(ctx);
			lv.setCacheColorHint(Color.TRANSPARENT);
			// The adapter gets this same tmpRow list, so a clicked position is also an index into
			// tmpRow.
			lv.setAdapter(new myAdapter(ctx, tmpRow));
			// слушатель кликов по пунктам списка файлов
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// When the ".." row is present it is position 0, so every folder row is
					// shifted down by one.
					openNewFolder(position);
				}
			});
									
			// создание лайнаутов
			mainLayoutShowNull();
			// This must run before the path label's setText and the addView calls below, because
			// it creates moveFileTextPuth, contentLayoutPuth and the buttons.
			voidContentLayout();
			
			// добавляем инфу для верхней части
			moveFileTextPuth.setText(pth);
		
			// группа параметров для слушка
			paramsLV = new LinearLayout.LayoutParams(
					FP, FP);
			// Weight 1 gives the list the space left between the path row and the buttons, which
			// keeps the buttons on screen for long folders.
			paramsLV.weight = 1;
			
			// заполняем
			mainLayoutShow.addView(moveFileTextTop, paramsMoveFileTextTop);
			mainLayoutShow.addView(contentLayoutPuth);
			mainLayoutShow.addView(lv, paramsLV);
			mainLayoutShow.addView(contentLayoutButton);	
			
			// Replaces the dialog's content with the new tree, so nothing from the previous
			// folder's views is kept.
			setContentView(mainLayoutShow, new ViewGroup.LayoutParams(
					FP, FP));
		}
	}

	private void mainLayoutShowNull() {
		mainLayoutShow = null;
		mainLayoutShow = new LinearLayout(ctx);
		mainLayoutShow.setOrientation(LinearLayout.VERTICAL);
		mainLayoutShow.setBackgroundColor(Color.rgb(214, 215, 214));
		mainLayoutShow.setGravity(Gravity.TOP);
	}
	
	private void voidContentLayout()
	{		
		// создаем основной каркас кнопок, с теост0м и файлом
		contentLayoutPuth = new LinearLayout(ctx);
		contentLayoutPuth.setOrientation(LinearLayout.HORIZONTAL);
		contentLayoutPuth.setGravity(Gravity.LEFT);
		contentLayoutPuth.setBackgroundColor(Color.WHITE);
					
		contentLayoutButton = new LinearLayout(ctx);
		contentLayoutButton.setOrientation(LinearLayout.HORIZONTAL);
		contentLayoutButton.setGravity(Gravity.CENTER_HORIZONTAL);
		
		moveFileMove = new Button(ctx);
		moveFileMove.setText(ctx.getString(R.string.textSettingsMPReadFolderUse));
		paramsMoveFileMove = new LinearLayout.LayoutParams(
				FP, 
				WC);
		// Both buttons have weight 50, so they split the row into equal halves.
		paramsMoveFileMove.weight = 50;
		moveFileMove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setUseNewReadFolder();
			}			
		});
		
		moveFileClose = new Button(ctx);
		moveFileClose.setText(ctx.getString(R.string.textSettingsMPReadFolderCancel));
		paramsMoveFileClose = new LinearLayout.LayoutParams(
				FP, 
				WC);
		paramsMoveFileClose.weight = 50;
		moveFileClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}			
		});
		
		moveFileTextTop = new TextView(ctx);
		moveFileTextTop.setText("");
		moveFileTextTop.setTextColor(Color.BLACK);
		moveFileTextTop.setTextSize(14);
		moveFileTextTop.setGravity(Gravity.CENTER);
		paramsMoveFileTextTop =  new LinearLayout.LayoutParams(
				FP, 
				WC);
		paramsMoveFileTextTop.bottomMargin =
				paramsMoveFileTextTop.topMargin =
				paramsMoveFileTextTop.rightMargin =
				paramsMoveFileTextTop.leftMargin = 1;
		paramsMoveFileTextTop.gravity = Gravity.CENTER;
		
		moveFileTextPuth = new TextView(ctx);
		// This text is a placeholder; fillFolder sets the real path right after this method
		// returns.
		moveFileTextPuth.setText("sdcard/");
		moveFileTextPuth.setTextColor(Color.BLACK);
		moveFileTextPuth.setTextSize(12);
		moveFileTextPuth.setGravity(Gravity.CENTER_VERTICAL);
		// направляем в центр слева
		paramsMoveFileTextPuth =  new LinearLayout.LayoutParams(
				FP, 
				WC);
		paramsMoveFileTextPuth.bottomMargin = paramsMoveFileTextPuth.topMargin = 5;
		paramsMoveFileTextPuth.rightMargin = paramsMoveFileTextPuth.leftMargin = 1;
		
		// заполняем контентлисты
		contentLayoutPuth.addView(moveFileTextPuth, paramsMoveFileTextPuth);
		// Cancel is added before Use, so Cancel sits on the left.
		contentLayoutButton.addView(moveFileClose, paramsMoveFileClose);
		contentLayoutButton.addView(moveFileMove, paramsMoveFileMove);
	}
	
	/**
	 * getView builds a new row view on every call and does not use convertView.
	 */
	public class myAdapter extends BaseAdapter {

		private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
		private Context ctx;
		private ArrayList<Row> tmpRow;
		
		public myAdapter(Context context, ArrayList<Row> wds)
		{
			ctx = context;
			tmpRow = wds;
		}
		
		@Override
		public int getCount() {
			int w =0;
			// Returns 0 when the list is null instead of throwing.
			try {w = tmpRow.size(); } catch (Exception e) { }
		      return w;
		}
		
		@Override
		public Object getItem(int position) {
		      return tmpRow.get(position);
		}
		
		@Override
		public long getItemId(int position) {
		      return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout ll = new LinearLayout(ctx);
		    ll.setOrientation(LinearLayout.HORIZONTAL);
		    ll.setGravity(Gravity.CENTER_VERTICAL);
		    Row rw = tmpRow.get(position);
		       
		    ImageView iv = new ImageView(ctx);
		    // An icon is set only for a resource id above zero; otherwise the ImageView stays
		    // empty.
		    if (rw.getDwId() > 0) 
		       iv.setImageResource(rw.getDwId());
		    iv.setPadding(0, 2, 5, 0);
		    
		    LinearLayout.LayoutParams def =
		       new LinearLayout.LayoutParams(WC, WC);
		    def.topMargin = 5;
		    def.bottomMargin = 5;
		    ll.addView(iv, def);
		    
		    TextView txv = new TextView(ctx);
		    txv.setText(rw.getText());
		    txv.setTextColor(Color.rgb(33, 33, 33));
		    txv.setTextSize(15);
		    LinearLayout.LayoutParams def2 =
		       new LinearLayout.LayoutParams(WC, WC);
		    def2.leftMargin = 5;
		    def2.topMargin = 5;
		    def2.bottomMargin = 5;
		    ll.addView(txv, def2);
		    
		    return ll;
		}	
	}
	
	/**
	 * Holds a label, an absolute path and an icon resource id. fillFolder gives each Row either
	 * the folder icon or the up icon.
	 */
	public class Row {
		private String text;
		private String file;
		private int resid;
		
		Row(String tx, String fl, int id) {
		    text = tx;
		    file = fl;
		    resid = id;
		}
		
		public int getDwId() { return this.resid; }
		public String getText() { return this.text; }
		public String getFile() { return this.file; }
		
		public boolean isSelectable() { return true; }
	}
	
	Context ctx;
	private void openNewFolder(int idNum)
	{
		// Clicks on an empty list are ignored. idNum comes straight from the ListView position.
		if(tmpRow.size() >= 1)
		{
			Row clickRow = tmpRow.get(idNum);
			
			if(clickRow.getFile() != "null")
				openFolder(clickRow.getFile());
		}
	}
	
	private void setUseNewReadFolder()
	{
		// ситаем что никто не трогал переменную пути
		if(useUriFile != null)
		{			
			// commit writes synchronously, so the value is stored before dismiss runs.
			preferences.edit().putString(prefFolderKey,
					useUriFile).commit();
			
			dismiss();
		}
	}
	
	/**
	 * Maps the storage state to two flags: MEDIA_MOUNTED sets both to true,
	 * MEDIA_MOUNTED_READ_ONLY sets access only, and any other state clears both.
	 */
	private void updateFlashAccess()
	{
		String stateFlash = Environment.getExternalStorageState();
		  
		if (Environment.MEDIA_MOUNTED.equals(stateFlash)){
		         // We can read and write the media
		  boolFlashWrite = true;
		  boolFlashAccess = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(stateFlash)) {
		         boolFlashAccess = true;
		         boolFlashWrite = false;
		}
		else {
		         boolFlashWrite = false;
		         boolFlashAccess = false;
		}
	}
}
