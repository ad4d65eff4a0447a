/*
 * Activity that finishes as soon as it is created with a true extra keyed by Pt's name, and also
 * finishes whenever it is paused.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Nt extends Activity
{

public Nt()
{
}

protected void onCreate(Bundle bundle)
{
    super.onCreate(bundle);
    Intent intent = getIntent();
    if(intent.getBooleanExtra(Pt.getInstance().getName(), false))
    {
        finish();
        onDestroy();
    }
}

public void onDestroy()
{
    super.onDestroy();
}

public void onPause()
{
    super.onPause();
    finish();
    onDestroy();
}

public void onResume()
{
    super.onResume();
}
}
