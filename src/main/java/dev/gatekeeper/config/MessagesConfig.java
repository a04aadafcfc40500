package dev.gatekeeper.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * messages.json: all player-facing wording. Screen lines are raw text that may contain {@code &}
 * color codes and {@code {placeholder}} tokens such as {@code {username}} or {@code {server}}.
 */
public final class MessagesConfig {

    /**
     * The quoted 'UTC' is literal text. The zone actually applied comes from timezone.
     */
    public String dateFormat = "yyyy-MM-dd HH:mm 'UTC'";
    public String timezone = "UTC";
    /** Text used for {reason} when none was given. */
    public String noReasonText = "No reason provided";
    /** Deny screens by name; a status selects one through its {@code screen} id. */
    public Map<String, DenyScreen> screens = defaultScreens();

    public static final class DenyScreen {
        public String title;
        public String subtitle;
        public List<String> lines;
        public String footer;
        /**
         * Boxed so a key absent from JSON stays null rather than 0.
         */
        public Integer spacing;
        /** Optional override of the screen for Bedrock players. */
        public DenyScreen bedrock;

        public DenyScreen() {
        }

        /**
         * Copies the lines into an ArrayList because Arrays.asList returns a fixed-size list.
         */
        DenyScreen(String title, String subtitle, String footer, int spacing, String... lines) {
            this.title = title;
            this.subtitle = subtitle;
            this.footer = footer;
            this.spacing = spacing;
            this.lines = new ArrayList<>(Arrays.asList(lines));
        }
    }

    /**
     * "neutral" and "banned" match the default status ids, which select their screens by id when
     * no screen is given.
     */
    static Map<String, DenyScreen> defaultScreens() {
        Map<String, DenyScreen> m = new LinkedHashMap<>();
        m.put("default", new DenyScreen("&c&lAccess denied", null, "&8{uuid}", 1,
                "&7You cannot join &f{server}&7 right now."));
        m.put("neutral", new DenyScreen("&e&lNot approved yet", "&7Hi &f{username}&7!", "&8Attempt #{attempts} - {uuid}", 1,
                "&7You are not on the approved list for &f{server}&7.",
                "&7Ask a staff member to approve your account."));
        m.put("banned", new DenyScreen("&4&lYou are banned", "&7Reason: &f{reason}", "&8Since {statusChangedAt}", 1,
                "&7You are banned from &f{server}&7.",
                "&7If you believe this is a mistake, contact the staff."));
        m.put("unknown", new DenyScreen("&c&lAccess denied", null, "&8{uuid}", 1,
                "&7Your account is in a state this server does not recognise.",
                "&7Please contact the staff."));
        m.put("error", new DenyScreen("&c&lTemporarily unavailable", null, null, 1,
                "&7The access system had a problem checking your account.",
                "&7Please try again in a moment."));
        return m;
    }
}
