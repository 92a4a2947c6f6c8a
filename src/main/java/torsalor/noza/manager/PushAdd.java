/*
 * Lets the user pick one or more sex values and send a push for a question to them. Each toggle in
 * the selector updates the local selection list and writes it into the user's profile accept
 * string, which is then saved. OK refuses an empty selection and asks for confirmation before push
 * builds and sends the request. The title menu opens PushHistory.
 */
package torsalor.noza.manager;

import android.net.Uri;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;

import torsalor.noza.NozaLayout;
import torsalor.noza.R;
import torsalor.noza.question.Question;
import torsalor.noza.question.layout.QSimpleView;
import torsalor.up.sns.user.MySex;
import torsalor.up.standard.Alert;
import torsalor.up.standard.Confirm;
import torsalor.up.standard.Progress;
import torsalor.up.standard.Skin;
import torsalor.up.standard.Storage;
import torsalor.up.standard.UpDialog;

public class PushAdd extends UpDialog {

	/**
	 * Starts empty on each construction; the selector's callback is the only place that adds to
	 * it.
	 */
	private final ArrayList<Integer> selections = new ArrayList<Integer>();
	private final MySex.SexSelectorLayout inner;

	public PushAdd(final NozaLayout upLayout, final Question question) {
		super(upLayout, false);
		frame.title.setText(R.string.push);
		frame.titleLayout.setMenu(new Runnable() {
			@Override
			public void run() {
				new PushHistory(upLayout);
			}
		});

		final QSimpleView questionView = new QSimpleView(upLayout);
		questionView.setPadding(0, 0, 0, 0);
		frame.header.addView(questionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		questionView.set(question);

		frame.content.setBackgroundColor(Skin.BG);
		frame.content.setOrientation(LinearLayout.VERTICAL);
		frame.content.setGravity(Gravity.CENTER_HORIZONTAL);

		inner = new MySex.SexSelectorLayout(context, new Storage.IntRunnable() {
			@Override
			public void run(int in) {
				// The Integer cast makes remove match by value instead of by index. Toggling 5
				// with [2, 5] leaves [2], so accept becomes "[2]"; toggling 1 then gives [2, 1]
				// and "[2][1]".
				if (selections.contains(in)) selections.remove((Integer) in);
				else selections.add(in);
				inner.setSelection(selections);

				String newAccept = "";
				for (int i = 0; i < selections.size(); i++) {
					newAccept += "[" + selections.get(i) + "]";
				}
				upLayout.user.profile.accept = newAccept;
				upLayout.user.save();
			}
		});
		inner.setSelection(selections);
		frame.content.addView(inner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		setOk(new Runnable() {
			@Override
			public void run() {
				// An empty selection only shows a hint. Cancelling the confirmation runs an empty
				// action, so nothing is sent.
				if (selections.size() == 0) {
					Alert.alert(context, R.string.push_hint);
				} else {
					Confirm.confirm(context, context.getString(R.string.push_confirm), new Runnable() {
						@Override
						public void run() {
							push(question);
						}
					}, new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
		});
	}

	private void push(final Question question) {
		String sexes = "";
		// Sorting mutates the shared selection list in place, so [2, 1] becomes [1, 2] and joins
		// to "1,2".
		Collections.sort(selections);
		for (int i = 0; i < selections.size(); i++) {
			if (sexes.length() > 0) sexes += ",";
			sexes += selections.get(i);
		}
		// Title, summary and app URL are URI-encoded. The sexes value holds only integers and
		// commas and is appended as is.
		String url = "http://push.service.example/reminder/push.php?" + upLayout.user.getUrlArgu();
		url += "&title=" + Uri.encode(question.getTitle());
		url += "&message=" + Uri.encode(question.body.contentSummary);
		url += "&url=" + Uri.encode(question.getAppUrl());
		url += "&sexes=" + sexes;
		Progress.show(context, context.getString(R.string.waiting));
		// Success and failure are handled alike: progress is hidden and the server's returned text
		// is shown in an alert.
		upLayout.getResult(url, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(context);
				Alert.alert(context, rtn);
			}
		}, new Storage.StringRunnable() {
			@Override
			public void run(String rtn) {
				Progress.hide(context);
				Alert.alert(context, rtn);
			}
		});
	}
}
