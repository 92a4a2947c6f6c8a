/*
 * Builds the administration menu as one tall vertical list. The constructor fills the dialog
 * frame's content with rows, thin Line dividers and fixed-height Blank spacers that separate
 * groups, in the order they appear on screen. Each row is a LayoutListLine holding a label, the
 * shared next icon and a Runnable. The Runnable only creates or opens the target screen: a mode
 * list, a location picker, column or author lists, alarms or system tools. So nothing beyond this
 * view tree is built until a row's Runnable runs, and every target receives the same NozaLayout
 * passed in here.
 */
package torsalor.noza.manager;

import android.os.Handler;
import android.widget.LinearLayout;

import torsalor.noza.Noza;
import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.column.AuthorApplication;
import torsalor.noza.question.column.AuthorManager;
import torsalor.noza.question.column.ColumnsDialog;
import torsalor.noza.question.column.MyColumn;
import torsalor.noza.question.dialog.AddGroupDialog;
import torsalor.noza.question.dialog.LocationDialog;
import torsalor.noza.question.dialog.ModeDialog;
import torsalor.noza.question.dialog.QuestionPager;
import torsalor.noza.question.layout.QList;
import torsalor.up.alarm.Alarm;
import torsalor.up.alarm.AlarmCreator;
import torsalor.up.alarm.AlarmDB;
import torsalor.up.alarm.MyAlarms;
import torsalor.up.barcode.BarcodeManager;
import torsalor.up.browser.WebWindow;
import torsalor.up.file.FileManager;
import torsalor.up.media.toc.TocViewer;
import torsalor.up.sns.ListOfLastLogin;
import torsalor.up.sns.ListOfRecommend;
import torsalor.up.standard.Log;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.clazz.Utilities;
import torsalor.up.standard.layout.Blank;
import torsalor.up.standard.layout.LayoutList;
import torsalor.up.standard.layout.Line;
import torsalor.up.standard.layout.Splitter;

/**
 * Holds no fields of its own; all state lives in the view tree added to frame.content and in the
 * upLayout captured by the row callbacks.
 */
public class ManagerDialog extends UpDialog {

	/**
	 * upLayout is final so the anonymous Runnables can capture it, and they use it later, after
	 * the constructor has returned. Rows are appended with addView, so screen order is exactly the
	 * order of these calls, and moving a block of code moves that group on screen.
	 */
	public ManagerDialog(final NozaLayout upLayout) {
		super(upLayout, true);

		frame.title.setText(R.string.manage);

		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		// Computed once and reused for every spacer, so all group gaps share one scaled height;
		// changing this value changes every gap at once.
		final int blank = Noza.scale(30);
		frame.content.addView(new Blank(context, blank));
		//PUSH and photos
		{
			frame.content.addView(new Line(context));
			// The created PushHistory object is not stored anywhere; the Runnable only constructs
			// it, and the same holds for every row below that uses new.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.pushhistory), R.drawable.next, new Runnable() { public void run() { new PushHistory(upLayout);} }));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.photo_manager), R.drawable.next, new Runnable() { public void run() {
				new PhotosManager(upLayout);
			}}));
			frame.content.addView(new Line(context));
		}
		//Feedback
		{
			frame.content.addView(new Blank(context, blank));
			frame.content.addView(new Line(context));
			// Both feedback rows call the same FeedbackManager.open and differ only in the mode
			// constant, so another feedback state needs only another row with its own constant.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.feedback_new), R.drawable.next, new Runnable() { public void run() { FeedbackManager.open(upLayout, FeedbackManager.MODE_NEW); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.feedback_finished), R.drawable.next, new Runnable() { public void run() { FeedbackManager.open(upLayout, FeedbackManager.MODE_FINISHED); }}));
			frame.content.addView(new Line(context));
		}
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Line(context));
		// The label comes from QList.getModeTitle with the same constant that is passed to
		// ModeDialog.open, so a row's text and the list it opens stay paired. For example,
		// MODE_DENYED on the next row supplies both that row's title and the mode it opens.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, QList.getModeTitle(context, QList.MODE_DSIABLED, null), R.drawable.next, new Runnable() { public void run() { ModeDialog.open(upLayout, QList.MODE_DSIABLED); }}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, QList.getModeTitle(context, QList.MODE_DENYED, null), R.drawable.next, new Runnable() { public void run() { ModeDialog.open(upLayout, QList.MODE_DENYED); }}));
		frame.content.addView(new Line(context));
		{
			frame.content.addView(new LayoutList.LayoutListLine(context, null, QList.getModeTitle(context, QList.MODE_PRIVATE_NEW, null), R.drawable.next, new Runnable() { public void run() { ModeDialog.open(upLayout, QList.MODE_PRIVATE_NEW); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, QList.getModeTitle(context, QList.MODE_PRIVATE_FINISHED, null), R.drawable.next, new Runnable() { public void run() { ModeDialog.open(upLayout, QList.MODE_PRIVATE_FINISHED); }}));
			frame.content.addView(new Line(context));
		}
		//Province
		{
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.province), R.drawable.next, new Runnable() { public void run() {
				// The picked value comes back as the string v and is handed to ModeDialog as the
				// last argument, together with MODE_LOCATION and a null third argument.
				new LocationDialog(upLayout, 5, new Storage.StringRunnable() { public void run(final String v) {
					// new Handler() with no argument posts to the looper of the thread running
					// this callback. The 150 ms delay means ModeDialog.open runs after the
					// picker's callback has returned instead of inside it.
					new Handler().postDelayed(new Runnable() { public void run() { ModeDialog.open(upLayout, QList.MODE_LOCATION, null, v); }}, 150);
				}});
			}}));
			frame.content.addView(new Line(context));
		}
		//City
		{
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.city), R.drawable.next, new Runnable() { public void run() {
				// Same flow as the province row with 6 passed instead of 5; both rows end in the
				// identical ModeDialog call, so the opened list differs only by the value v
				// returned from the picker.
				new LocationDialog(upLayout, 6, new Storage.StringRunnable() { public void run(final String v) {
					new Handler().postDelayed(new Runnable() { public void run() { ModeDialog.open(upLayout, QList.MODE_LOCATION, null, v); }}, 150);
				}});
			}}));
			frame.content.addView(new Line(context));
		}
		//Location
		{
			// This uses the same location mode as the province and city rows, but without the extra
			// arguments, so no picked region is passed.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.all_region), R.drawable.next, new Runnable() { public void run() { ModeDialog.open(upLayout, QList.MODE_LOCATION); }}));
			frame.content.addView(new Line(context));
		}
		//Addition
		{
			frame.content.addView(new Blank(context, blank));
			frame.content.addView(new Line(context));
			// This row opens a QuestionPager directly instead of going through ModeDialog like the
			// mode rows above.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.dna_test), R.drawable.next, new Runnable() { public void run() { new QuestionPager(upLayout); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.chemical_title_lastlogin), R.drawable.next, new Runnable() { public void run() { new ListOfLastLogin(upLayout); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.chemical_title_recommend), R.drawable.next, new Runnable() { public void run() { new ListOfRecommend(upLayout); }}));
			frame.content.addView(new Line(context));
		}
		//System manager
		{
			frame.content.addView(new Blank(context, blank));
			frame.content.addView(new Line(context));
			// Each system row constructs or opens its target with only upLayout and passes no mode
			// or extra argument.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.log), R.drawable.next, new Runnable() { public void run() { new Log(upLayout); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.filemanager), R.drawable.next, new Runnable() { public void run() { new FileManager(upLayout); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.barcode), R.drawable.next, new Runnable() { public void run() { new BarcodeManager(upLayout); }}));
			frame.content.addView(new Line(context));
			// The download address is a literal passed straight to WebWindow.open, so changing the
			// target means editing this string.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.upgrade), R.drawable.next, new Runnable() { public void run() { WebWindow.open(upLayout, "http://app.example/download"); }}));
			frame.content.addView(new Line(context));
		}
		// Two spacers in a row give a double gap before the Splitter, whose hint text is drawn in
		// Skin.COLOR_DARK and heads the rows that follow.
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Splitter(context, R.string.manager_test_hint, Skin.COLOR_DARK));
		frame.content.addView(new Blank(context, blank));
		//R-Alarms
		{
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.myalarms), R.drawable.next, new Runnable() { public void run() { new MyAlarms(upLayout); }}));
			frame.content.addView(new Line(context));
			// The label is a literal string rather than a resource, so unlike most rows it is not
			// looked up through context.getString.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, "Alarm Test", R.drawable.next, new Runnable() { public void run() {
				new AlarmCreator(upLayout, new Alarm.OnAlarmReady() { public void run(Alarm alarm) {
					// The alarm is stored for upLayout.user before Utilities.open is called, so it
					// already exists in AlarmDB when the runner URI is opened. The URI is the
					// prefix plus alarm.tone; for example, a tone value t gives "alarmrunner:t".
					AlarmDB.add(upLayout.user, alarm);
					Utilities.open(context, "alarmrunner:"+alarm.tone);
				}});
				
			}}));
			frame.content.addView(new Line(context));
		}
		//R-Alarms - END
		//R-Questiongroups
		{
			frame.content.addView(new Blank(context, blank));
			// The first row uses the generic ModeDialog.open with MODE_QUESTIONGROUP, the second
			// uses the separate openMyGroup entry point, and the third constructs AddGroupDialog.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.question_group), R.drawable.next, new Runnable() { public void run() { ModeDialog.open(upLayout, QList.MODE_QUESTIONGROUP); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.myquestiongroup), R.drawable.next, new Runnable() { public void run() { ModeDialog.openMyGroup(upLayout); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.question_group_add), R.drawable.next, new Runnable() { public void run() { new AddGroupDialog(upLayout); }}));
			frame.content.addView(new Line(context));
		}
		//R-Columns
		{
			frame.content.addView(new Blank(context, blank));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.column), R.drawable.next, new Runnable() { public void run() {
				new MyColumn(upLayout);
			}}));
			frame.content.addView(new Line(context));
			// The three author rows share AuthorManager.open and differ only in the
			// AuthorApplication status constant they pass: pending, approved or deny.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.author_manager_pending), R.drawable.next, new Runnable() { public void run() { AuthorManager.open(upLayout, AuthorApplication.AUTHOR_PENDING); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.author_manager_approved), R.drawable.next, new Runnable() { public void run() { AuthorManager.open(upLayout, AuthorApplication.AUTHOR_APPROVED); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.author_manager_deny), R.drawable.next, new Runnable() { public void run() { AuthorManager.open(upLayout, AuthorApplication.AUTHOR_DENY); }}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.allcolumn), R.drawable.next, new Runnable() { public void run() {
				// The two trailing nulls are the same for the "all" and "disabled" rows.
				ColumnsDialog.open(upLayout, ColumnsDialog.MODE_ALL, null, null);
			}}));
			frame.content.addView(new Line(context));
			frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.disabledcolumn), R.drawable.next, new Runnable() { public void run() {
				ColumnsDialog.open(upLayout, ColumnsDialog.MODE_DISABLED, null, null);
			}}));
			frame.content.addView(new Line(context));
		}
		//R-Columns - END
		
		//R-Toc
		{
			frame.content.addView(new Blank(context, blank));
			frame.content.addView(new Line(context));
			// The label is a literal; TocViewer.view gets a fixed address whose query string
			// carries cache=false.
			frame.content.addView(new LayoutList.LayoutListLine(context, null, "Toc", R.drawable.next, new Runnable() { public void run() {
				TocViewer.view(upLayout, "http://app.example/toc.php?cache=false");
			}}));
			frame.content.addView(new Line(context));
		}
		//R-Toc - END
		frame.content.addView(new Blank(context, blank));
	}
	
	
}
