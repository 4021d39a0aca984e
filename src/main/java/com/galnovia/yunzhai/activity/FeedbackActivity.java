package com.galnovia.yunzhai.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

        mFeedbackFragment = new FeedbackFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content, mFeedbackFragment);
        ft.commit();
    }

    public class FeedbackFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_feedback, null);
            
            final EditText 
            et_text = (EditText)view.findViewById(R.id.fb_text);
            final EditText
            et_mail = (EditText)view.findViewById(R.id.fb_mail);
            Button
            bt = (Button)view.findViewById(R.id.fb_send);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        GMailSender sender = new GMailSender("feedback@mail.example", "YOUR_MAIL_PASSWORD");
                        SimpleDateFormat df = new SimpleDateFormat(
                                "yyyyMMddHHmmss");
                        String ts = df.format(new Date());
                        
                        String mail = et_mail.getText().toString() + "\n";
                        String text = et_text.getText().toString() + "\n";
                        sender.sendMail(ts + " 当下云摘意见反馈", 
                                "反馈者邮箱：\n" + mail + "反馈意见或建议：\n" + text,
                                "feedback@mail.example", 
                                "feedback@mail.example");
                        
                    }catch(Exception ex) {   
                        L.d(FeedbackActivity.this, ex.getMessage());
                    }
                    
                    FeedbackActivity.this.finish();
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
