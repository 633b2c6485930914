/*
 * Hosts the registration fragment under a toolbar used as the action bar, and keeps a reference to
 * that fragment from the layout. onActivityResult only passes the result on to the superclass.
 */
package it.melleren.loquis;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.melleren.loquis.ui.prelogin.RegisterFragment;

public class RegisterActivity extends AppCompatActivity {

    RegisterFragment registerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The layout must hold a RegisterFragment under this id for the cast to succeed.
        registerFragment = (RegisterFragment) getSupportFragmentManager().findFragmentById(R.id.registerFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
