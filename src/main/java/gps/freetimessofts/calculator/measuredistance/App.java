/*
 * Application subclass with no members, so it adds nothing to the platform's default application
 * behavior.
 */
package gps.freetimessofts.calculator.measuredistance;

import android.app.Application;

public class App extends Application {

}
