/*
 * Holds two shared string constants, each equal to its own camel-case name.
 */
package au.com.obvoria.logger;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
