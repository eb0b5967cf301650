/*
 * Empty class with no members, so it has no behavior of its own.
 */
package gps.freetimessofts.calculator.measuredistance;

public class ForceUpdateChecker {
}
