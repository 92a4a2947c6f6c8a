/*
 * Builds a fixed administration menu dialog whose rows, grouped under section headers, each open
 * another screen when tapped. Sections cover push history and feedback, companies, coaches,
 * columns, articles, funding and test tools. Every company row first opens a CompanySelector and
 * hands the chosen company to the next screen. The whole menu is built once in the constructor and
 * keeps no state; all behaviour is in the tap callbacks.
 */
package torsalor.noza.manager;

import android.widget.LinearLayout;

import torsalor.noza.R;
import torsalor.noza.column.Column;
import torsalor.noza.column.ColumnList;
import torsalor.noza.column.phase.PhaseList;
import torsalor.noza.column.phase.PhasePurchase;
import torsalor.noza.company.Company;
import torsalor.noza.company.CompanyPromotions;
import torsalor.noza.company.CompanySelector;
import torsalor.noza.company.CompanyUsersCreator;
import torsalor.noza.question.Question;
import torsalor.noza.question.QuestionList;
import torsalor.up.sns.UserList;
import torsalor.up.util.Encode;
import torsalor.up.util.Skin;
import torsalor.up.util.StepCounter;
import torsalor.up.util.UpLayout;
import torsalor.up.util.Utils;
import torsalor.up.util.browser.WebLink;
import torsalor.up.util.dialog.Alert;
import torsalor.up.util.dialog.UpDialog;
import torsalor.up.util.file.TiqViewer;
import torsalor.up.util.file.TocViewer;
import torsalor.up.util.layout.Blank;
import torsalor.up.util.layout.LayoutList;
import torsalor.up.util.layout.Line;
import torsalor.up.util.layout.Splitter;

/**
 * Has no fields; the rows and their callbacks are all created in the constructor.
 */
public class Manager extends UpDialog {

	public Manager(final UpLayout upLayout) {
		super(upLayout, true);
		
		frame.title.setText(R.string.manage);
		
		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);		
		
		// The same scaled gap is placed above and below every section header and once more at the
		// end.
		final int blank = UpLayout.scale(20);
		frame.content.addView(new Blank(context, blank));
		// Rows follow one pattern: a Line separator, the row, and a closing Line that also serves
		// as the next row's top separator.
		frame.content.addView(new Line(context));		
		// Each row gets a label, the trailing "next" drawable and a Runnable run on tap; every tap
		// creates a new screen instance.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.pushhistory), R.drawable.next, new Runnable() {
			public void run() {
				new PushHistory(upLayout);
			}
		}));
		frame.content.addView(new Line(context));
		// The two feedback rows open the same Feedback list in its two modes: open entries that
		// can be answered, and finished ones with their replies.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.feedback_new), R.drawable.next, new Runnable() {
			public void run() {
				Feedback.open(upLayout, Feedback.MODE_NEW);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.feedback_finished), R.drawable.next, new Runnable() {
			public void run() {
				Feedback.open(upLayout, Feedback.MODE_FINISHED);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Splitter(context, R.string.company, Skin.COLOR_DARK));
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		// Company rows work in two steps: the selector is shown first, and the target screen is
		// created only from its callback once a company is picked.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.company_promotion), R.drawable.next, new Runnable() {
			public void run() {
				new CompanySelector(upLayout, new CompanySelector.OnCompanyReady() {
					public void run(Company company) {
						new CompanyPromotions(upLayout, company);
					}
				});
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.companycolumn), R.drawable.next, new Runnable() {
			public void run() {
				new CompanySelector(upLayout, new CompanySelector.OnCompanyReady() {
					public void run(Company company) {
						// The company's shortname is the filter passed to the column list.
						new ColumnList(upLayout, Column.MODE_COMPANY, null, company.shortname, false);
					}
				});
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.view_user_company), R.drawable.next, new Runnable() {
			public void run() {
				new CompanySelector(upLayout, new CompanySelector.OnCompanyReady() {
					public void run(Company company) {
						new UserList(upLayout, UserList.MODE_COMPANY, company.shortname, true, null);
					}
				});
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.create_users_by_company), R.drawable.next, new Runnable() {
			public void run() {
				// Unlike the other company rows, this selector is created with an extra true
				// argument.
				new CompanySelector(upLayout, new CompanySelector.OnCompanyReady() {
					public void run(Company company) {
						new CompanyUsersCreator(upLayout, company);
					}
				}, true);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.companybodytest), R.drawable.next, new Runnable() {
			public void run() {
				new CompanySelector(upLayout, new CompanySelector.OnCompanyReady() {
					public void run(Company company) {
						// The shortname is encoded with Encode.encode before it goes into the
						// query, and the user's URL arguments are appended after it.
						new WebLink(upLayout, "http://user.service.example/inbody_result_by_company.php?company=" + Encode.encode(company.shortname) + "&" + upLayout.user.getUrlArgu());
					}
				});
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Splitter(context, R.string.coach, Skin.COLOR_DARK));
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		// The coach section lists users in the pending and denied coach modes.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.pending), R.drawable.next, new Runnable() {
			public void run() {
				new UserList(upLayout, UserList.MODE_COACH_PENDING, true);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.denyed), R.drawable.next, new Runnable() {
			public void run() {
				new UserList(upLayout, UserList.MODE_COACH_DENY, true);
			}
		}));
		frame.content.addView(new Line(context));
				
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Splitter(context, R.string.column, Skin.COLOR_DARK));
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		// The column section opens the same ColumnList in four modes, each with no other filter.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.pending), R.drawable.next, new Runnable() {
			public void run() {
				new ColumnList(upLayout, Column.MODE_PENDING, null, null, false);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.denyed_column), R.drawable.next, new Runnable() {
			public void run() {
				new ColumnList(upLayout, Column.MODE_DENYED, null, null, false);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.active), R.drawable.next, new Runnable() {
			public void run() {
				new ColumnList(upLayout, Column.MODE_MANAGER, null, null, false);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.column_self), R.drawable.next, new Runnable() {
			public void run() {
				new ColumnList(upLayout, Column.MODE_SELF, null, null, false);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Splitter(context, R.string.articals, Skin.COLOR_DARK));
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		// The article row labels come from Question.getModeTitle rather than string resources, so
		// the label follows the mode passed in.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, Question.getModeTitle(upLayout.user, Question.MODE_PENDING, null), R.drawable.next, new Runnable() {
			public void run() {
				new QuestionList(upLayout, Question.MODE_PENDING, null, null);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, Question.getModeTitle(upLayout.user, Question.MODE_DENYED, null), R.drawable.next, new Runnable() {
			public void run() {
				new QuestionList(upLayout, Question.MODE_DENYED, null, null);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Splitter(context, R.string.funding, Skin.COLOR_DARK));
		frame.content.addView(new Blank(context, blank));
		
		frame.content.addView(new Line(context));
		// The funding section starts with the list of all phases, opened with null filters.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.all_phase), R.drawable.next, new Runnable() {
			public void run() {
				new PhaseList(upLayout, null, null);
			}
		}));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.column_purchase_complained), R.drawable.next, new Runnable() {
			public void run() {
				// Opens the purchase list labelled as complained purchases, with -1 and null
				// arguments instead of a specific phase.
				new PhasePurchase(upLayout, -1, null, false, null, null);
			}
		}));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.coupon_refund_queue), R.drawable.next, new Runnable() {
			public void run() {
				// The boolean matches the row label: false opens the open refund queue and true
				// the finished one, here and in the cash refund rows below.
				new CouponRefundQueue(upLayout, false);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.coupon_refund_queue_finished), R.drawable.next, new Runnable() {
			public void run() {
				new CouponRefundQueue(upLayout, true);
			}
		}));
		
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.cash_refund_queue), R.drawable.next, new Runnable() {
			public void run() {
				new CashRefundQueue(upLayout, false);
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, context.getString(R.string.cash_refund_queue_finished), R.drawable.next, new Runnable() {
			public void run() {
				new CashRefundQueue(upLayout, true);
			}
		}));
		frame.content.addView(new Line(context));
		
		frame.content.addView(new Blank(context, blank));
		frame.content.addView(new Splitter(context, R.string.test, Skin.COLOR_DARK));
		frame.content.addView(new Blank(context, blank));
				
		frame.content.addView(new Line(context));
		// The test rows use literal labels instead of string resources, and both viewer URLs carry
		// "cache=false" in their query.
		frame.content.addView(new LayoutList.LayoutListLine(context, null, "Tiq", R.drawable.next, new Runnable() {
			public void run() {
				TiqViewer.view(upLayout, "http://www.service.example/tiq.php?cache=false");
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, "Toc", R.drawable.next, new Runnable() {
			public void run() {
				TocViewer.view(upLayout, "http://service.example/toc.php?cache=false");
			}
		}));
		frame.content.addView(new Line(context));
		frame.content.addView(new LayoutList.LayoutListLine(context, null, "StepCount", R.drawable.next, new Runnable() {
			public void run() {
				// The step count arrives through a callback, and the alert is shown only when
				// StepCounter.read delivers it.
				StepCounter.read(context, new Utils.IntRunnable() {
					public void run(int count) {
						Alert.alert(context, "StepCount:" + count);
					}
				});
			}
		}));
		frame.content.addView(new Line(context));
		
		// Closing gap so the last row isn't flush with the bottom of the content.
		frame.content.addView(new Blank(context, blank));
		
	}
	
}
