/*
 * Shows a feedback screen whose fragment mails the user's text and contact address from a
 * background task. After a successful send the screen closes. After a failure a toast appears and
 * the send button is enabled again.
 */
package com.galnovia.yunzhai.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galnovia.yunzhai.R;
import com.galnovia.yunzhai.mail.GMailSender;
import com.galnovia.yunzhai.util.L;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedbackActivity extends CommonActivity {
    private FeedbackFragment mFeedbackFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.d(this, "onCreate");
        super.onCreate(savedInstanceState);

        setCommonTitle("意见反馈");

        // The fragment is added only on a fresh start; a restored one comes back by itself.
        if (savedInstanceState == null) {
            mFeedbackFragment = new FeedbackFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, mFeedbackFragment);
            ft.commit();
        }
    }

    /**
     * Static, so the system can recreate the fragment on its own after the activity is restored.
     */
    public static class FeedbackFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflated with no parent, so the root's layout parameters from the XML are not
            // resolved against the container.
            View view = inflater.inflate(R.layout.fragment_feedback, null);
            
            final EditText et_text = (EditText)view.findViewById(R.id.fb_text);
            final EditText et_mail = (EditText)view.findViewById(R.id.fb_mail);
            Button bt = (Button)view.findViewById(R.id.fb_send);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The activity is taken at click time, so the task's result handler can reach
                    // it without calling getActivity again.
                    final Activity activity = getActivity();
                    // Each field gets a trailing newline, so in the body the address and the text
                    // each end their own line under their labels.
                    final String mail = et_mail.getText().toString() + "\n";
                    final String text = et_text.getText().toString() + "\n";
                    // The mail goes out off the UI thread; the button waits for its result.
                    v.setEnabled(false);
                    new AsyncTask<Void, Integer, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try{
                                GMailSender sender = new GMailSender("feedback@mail.example", "YOUR_MAIL_PASSWORD");
                                // Gives a 14-digit stamp from year to second, so subject lines
                                // sort by send time.
                                SimpleDateFormat df = new SimpleDateFormat(
                                        "yyyyMMddHHmmss");
                                String ts = df.format(new Date());
                        
                                sender.sendMail(ts + " 当下云摘意见反馈", 
                                        "反馈者邮箱：\n" + mail + "反馈意见或建议：\n" + text,
                                        "feedback@mail.example", 
                                        "feedback@mail.example");
                                return true;
                            }catch(Exception ex) {   
                                L.d(activity, ex.getMessage());
                                return false;
                            }
                        }

                        @Override
                        protected void onPostExecute(Boolean sent) {
                            // Only a sent mail closes the screen; after a failure the form stays to send again.
                            if (sent) {
                                activity.finish();
                            } else {
                                Toast.makeText(activity, "发送失败，请检查网络连接后重试", Toast.LENGTH_SHORT).show();
                                v.setEnabled(true);
                            }
                        }
                    }.execute();
                }
            });
            
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }   
}
