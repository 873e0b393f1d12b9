/*
 * Gates an activity behind an unlock dialog until a preference flag is set. ValdeRoProtect reads
 * or creates a persisted random device number and shows a non-cancelable dialog with a text field
 * and two buttons. It keeps the dialog in a static field so the check listener can dismiss it. The
 * listener compares the typed number with one derived from the same static number, and on a match
 * it sets the flag so later calls show nothing.
 */
package ValdeRo.PassCard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AppLock
{
	static Dialog dialog = null;

	public static void ValdeRoProtect(final Activity activity)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		if (!p.getBoolean("22836", false))
		{
			num = p.getInt("num", -1);
			if (num == -1)
			{
				// Gives a value in 0..999999; it is saved once and reused on later calls, so the
				// expected unlock number stays the same across launches.
				num = (int) (Math.random() * 1000000000 % 1000000);
				p.edit().putInt("num", num).commit();
			}

			AlertDialog.Builder ca = new AlertDialog.Builder(activity)
					.setTitle("请把手机ID号发送给客服");
			ca.setMessage("示例商店" + "\n你的手机ID是:" + num);
			ca.setCancelable(false);

			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(1);
			EditText pass = new EditText(activity);
			layout.addView(pass);
			Button ok = new Button(activity);
			layout.addView(ok);
			Button calcel = new Button(activity);
			layout.addView(calcel);

			ok.setText("进入");
			ok.setOnClickListener(new PasswordCheckListener(pass, 1758759, 3,
					activity, p));

			calcel.setText("退出");
			calcel.setOnClickListener(new ExitListener(activity));

			new TextView(activity);
			ca.setView(layout);
			// show() returns the dialog, which is stored statically so PasswordCheckListener can
			// dismiss it.
			dialog = ca.show();
		}
	}

	public static int num = -1;

	static class PasswordCheckListener implements View.OnClickListener
	{
		private final EditText pass;
		private final int code;
		private final int count;
		private final Activity activity;
		private final SharedPreferences preferences;

		PasswordCheckListener(EditText pass, int code, int count,
				Activity activity, SharedPreferences p)
		{
			this.pass = pass;
			this.code = code;
			this.count = count;
			this.activity = activity;
			preferences = p;
		}

		@Override
		public void onClick(View v)
		{
			// Empty or non-numeric input throws NumberFormatException, which is swallowed, so the
			// dialog simply stays up.
			try
			{
				// the unlock code is derived from the stored device number
				int check = Integer.parseInt(this.pass.getText().toString());
				// Example: num 1000 gives (1000 + 166) * 2 - 6 = 2326; any other number does
				// nothing.
				if (check == (num + 166) * 2 - 6)
				{
					dialog.dismiss();
					Toast.makeText(activity, "成功!!", 2000).show();
					// Once this flag is true, the next ValdeRoProtect call skips the dialog
					// entirely.
					preferences.edit().putBoolean("22836", true).commit();
				}
			}
			catch (NumberFormatException e)
			{
			}
		}
	}

	static class ExitListener implements View.OnClickListener
	{
		private final Activity activity;

		ExitListener(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			// Finishing leaves the flag unset, so the next ValdeRoProtect call shows the dialog
			// again.
			this.activity.finish();
		}
	}
}
