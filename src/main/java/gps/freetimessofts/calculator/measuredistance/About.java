/*
 * Shows the about screen; the activity's only work is to inflate the activity_about layout when it
 * is created.
 */
package gps.freetimessofts.calculator.measuredistance;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class About extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

    }
}
