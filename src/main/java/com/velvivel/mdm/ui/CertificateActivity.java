/*
 * Loads the list from DeviceUtil.getCertificateList and starts installation on a tap. Plain
 * entries are installed through startActivityForResult with request code 1001, handled in
 * onActivityResult. PKCS12 entries set the static preparingCertificate flag, show progress and run
 * CertificateParseTask on a new thread. certificateReceiver catches that task's broadcast and is
 * registered only between onStart and onStop.
 */
package com.velvivel.mdm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.velvivel.hexnodemdm.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.action.CertificateAdapter;
import app.agent.task.CertificateInfo;
import app.common.StringUtils;
import app.ui.handlers.CertificateParseTask;
import app.ui.handlers.VelvivelBaseActivity;
import app.util.DeviceUtil;

/**
 * Lists certificates for installation. Plain certificates go straight to the KeyChain installer.
 * PKCS12 entries are parsed on a background thread first, and the result arrives as a
 * "com.velvivel.CERTIFICATE_READY" broadcast.
 */
public class CertificateActivity extends VelvivelBaseActivity {

    public ListView certificateList;
    public CertificateAdapter certificateAdapter;
    /**
     * Static, so it outlives the activity instance; this class only ever sets it to true.
     */
    public static boolean preparingCertificate;
    /**
     * Dismisses progress on any delivery, then builds a KeyChain install intent only when
     * certificateInfo is present. Without certificateData, the stored Base64 PKCS12 blob is
     * installed as is. With it, the bytes go in as CERT, plus the entry's password as PKEY unless
     * the broadcast marks it a CA certificate.
     */
    public BroadcastReceiver certificateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            CertificateInfo crt;
            byte[] cert = intent.getByteArrayExtra("certificateData");
            crt = intent.getParcelableExtra("certificateInfo");
            boolean isCaCert = intent.getBooleanExtra("isCaCertificate", false);

            if (crt != null) {
                Intent certInstallIntent = KeyChain.createInstallIntent();
                if (cert == null) {
                    certInstallIntent.putExtra("PKCS12", Base64.decode(crt.certificate, Base64.DEFAULT));
                } else {
                    certInstallIntent.putExtra("CERT", cert);
                    if (!isCaCert) {
                        certInstallIntent.putExtra("PKEY", crt.password.toCharArray());
                    }
                }
                startActivity(certInstallIntent);
            }
        }
    };

    /**
     * Only request code 1001 with RESULT_OK refreshes the list view; a cancelled install or
     * another request code only logs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 1001) {
            DeviceUtil.getCertificateList();
            certificateAdapter.notifyDataSetChanged();
        } else {
            Log.d("CertificateActivity", "installation failed");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate);

        certificateList = (ListView) findViewById(R.id.certificate_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        certificateAdapter = new CertificateAdapter(this, DeviceUtil.getCertificateList(), R.layout.certificate_list_item);
        certificateList.setAdapter(certificateAdapter);

        certificateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                try {
                    CertificateInfo cInfo = (CertificateInfo) parent.getItemAtPosition(position);
                    Intent certificateIntent = KeyChain.createInstallIntent();

                    // Parsing runs off the main thread; the flag lets onStart show the progress
                    // again if the activity is stopped and restarted before the result arrives.
                    if (cInfo.type.equals("PKCS12")) {
                        preparingCertificate = true;
                        showProgress(getResources().getString(R.string.prepare_certificate), false);
                        new Thread(new CertificateParseTask(CertificateActivity.this, cInfo)).start();
                    } else {
                        // Other types are decoded from Base64 and handed to the installer with
                        // their display name.
                        certificateIntent.putExtra("CERT", Base64.decode(cInfo.certificate, Base64.DEFAULT));
                        certificateIntent.putExtra("name", cInfo.name);
                        startActivityForResult(certificateIntent, 1001);
                    }
                } catch (Exception e) {
                    // Any failure, such as a null type or invalid Base64, is logged and the tap
                    // has no further effect.
                    StringUtils.logError(e, StringUtils.buildMessage("certificate exception"), "CertificateActivity");
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter certFilter = new IntentFilter("com.velvivel.CERTIFICATE_READY");
        LocalBroadcastManager.getInstance(this).registerReceiver(certificateReceiver, certFilter);

        if (preparingCertificate) {
            showProgress(getResources().getString(R.string.prepare_certificate), false);
        }
    }

    /**
     * Progress is dismissed but preparingCertificate stays set, so onStart can show it again; the
     * receiver hears nothing until the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            dismissProgress();
            if (certificateReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(certificateReceiver);
        } catch (Exception e) {
        }
    }
}
