package me.automove.partner.Legal;

import android.support.v7.app.AppCompatActivity;

/**
 * The legal terms screen. The partner screen only holds an instance of it; nothing opens it.
 */
public class LegalActivity extends AppCompatActivity {
}
