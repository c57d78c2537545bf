package net.lorletix.regions;

import java.util.Locale;
import java.util.Map;

/**
 * Centralised registry of every permission node used by the plugin, grouped
 * by the feature (or scope) they protect.
 */
public final class Permissions {

	/**
	 * Holds only constants and static helpers, so it is never instantiated.
	 */
	private Permissions() {
	}

	/** Root command node. */
	public static final String COMMAND = "shadowregions.command";

	// region interaction
	/** Read-level region commands. */
	public static final String INFO = "shadowregions.info";
	/** Usage of the editor GUI. */
	public static final String GUI = "shadowregions.gui";
	/** Give/use of the selection wand. */
	public static final String WAND = "shadowregions.wand";
	/** Use of the visualisation. */
	public static final String SHOW = "shadowregions.show";
	/** List regions of others. */
	public static final String LIST_OTHERS = "shadowregions.list.others";
	/** Teleport to own region. */
	public static final String TELEPORT_OWN = "shadowregions.teleport.own";
	/** Teleport to other player's region. */
	public static final String TELEPORT_ALL = "shadowregions.teleport.all";

	// region editing
	/** Definition of a new region. */
	public static final String DEFINE = "shadowregions.define";
	/** Claim a region for oneself. */
	public static final String CLAIM = "shadowregions.claim";
	/** Copying a region. */
	public static final String COPY = "shadowregions.copy";
	/** Presets. */
	public static final String PRESET = "shadowregions.preset";
	/** Bypass in all regions. */
	public static final String BYPASS = "shadowregions.bypass";
	/** Permission to toggle the bypass. */
	public static final String BYPASS_TOGGLE = "shadowregions.bypass.toggle";
	/** Receiving notifications. */
	public static final String NOTIFY = "shadowregions.notify";
	/** Ignoring the blacklist. */
	public static final String BLACKLIST_BYPASS = "shadowregions.blacklist.bypass";
	/** Rollback. */
	public static final String ROLLBACK = "shadowregions.rollback";
	/** Creating region signs. */
	public static final String SIGN_CREATE = "shadowregions.sign.create";
	/** Ignoring limits. */
	public static final String LIMITS_BYPASS = "shadowregions.limits.bypass";
	/** Root for limits on the number of regions. */
	public static final String LIMITS_REGIONS = "shadowregions.limits.regions";
	/** Root for limits on total volume. */
	public static final String LIMITS_VOLUME = "shadowregions.limits.volume";

	// utilities / administration
	/** Global administration. */
	public static final String ADMIN = "shadowregions.admin";
	/** {@code /region reload}. */
	public static final String RELOAD = "shadowregions.reload";
	/** {@code /region save}. */
	public static final String SAVE = "shadowregions.save";
	/** {@code /region status}. */
	public static final String STATUS = "shadowregions.status";
	/** {@code /region storage}. */
	public static final String STORAGE = "shadowregions.storage";
	/** {@code /region import}. */
	public static final String IMPORT = "shadowregions.import";
	/** {@code /region history}. */
	public static final String HISTORY = "shadowregions.history";
	/** Setting all flags (wildcard). */
	public static final String FLAG_ALL_FLAGS = "shadowregions.flag.all";
	/** Root prefix for flags. */
	public static final String FLAG_ROOT = "shadowregions.flag";
	/** Root prefix for group permissions {@code group.<name>}. */
	public static final String GROUP_ROOT = "group";

	// ---------------------------------------------------------------------
	// Per-action, per-own/member scoping ({@code <root>.own/member/all})
	// ---------------------------------------------------------------------

	public record Scope(String own, String member, String all) {
	}

	/**
	 * Each action has three nodes ending in own, member and all. FLAG.all below is the same string
	 * as FLAG_ALL_FLAGS, so granting either grants both.
	 */
	public static final Scope REDEFINE = new Scope("shadowregions.redefine.own", "shadowregions.redefine.member", "shadowregions.redefine.all");
	public static final Scope RENAME = new Scope("shadowregions.rename.own", "shadowregions.rename.member", "shadowregions.rename.all");
	public static final Scope REMOVE = new Scope("shadowregions.remove.own", "shadowregions.remove.member", "shadowregions.remove.all");
	public static final Scope PRIORITY = new Scope("shadowregions.priority.own", "shadowregions.priority.member", "shadowregions.priority.all");
	public static final Scope PARENT = new Scope("shadowregions.parent.own", "shadowregions.parent.member", "shadowregions.parent.all");
	public static final Scope FLAG = new Scope("shadowregions.flag.own", "shadowregions.flag.member", "shadowregions.flag.all");
	public static final Scope OWNER = new Scope("shadowregions.owner.own", "shadowregions.owner.member", "shadowregions.owner.all");
	public static final Scope MEMBER = new Scope("shadowregions.member.own", "shadowregions.member.member", "shadowregions.member.all");

	/**
	 * Keys must stay lower-case because forAction lower-cases its input before the lookup. Map.of
	 * rejects duplicate keys when the class loads and does not allow null keys.
	 */
	private static final Map<String, Scope> BY_ACTION = Map.of(
			"redefine", REDEFINE,
			"rename", RENAME,
			"remove", REMOVE,
			"priority", PRIORITY,
			"parent", PARENT,
			"flag", FLAG,
			"owner", OWNER,
			"member", MEMBER
	);

	public static Scope forAction(String action) {
		// The null check is needed because Map.of lookups throw on a null key. Both a null action
		// and an unknown action return null.
		return action == null ? null : BY_ACTION.get(action.toLowerCase(Locale.ROOT));
	}

	/**
	 * Wildcard node for the action's permission set, or the admin node for
	 * unknown actions.
	 */
	public static String describe(String action) {
		// A null or unknown action falls back to the admin node.
		Scope scope = forAction(action);
		if (scope == null) {
			return ADMIN;
		}
		String all = scope.all();
		// The trailing segment of the all node is replaced with a wildcard. For example,
		// "shadowregions.redefine.all" becomes "shadowregions.redefine.*".
		return all.substring(0, all.lastIndexOf('.') + 1) + "*";
	}

	/**
	 * Permission for bypassing protection in the world — {@code shadowregions.bypass.<world>}.
	 */
	public static String bypassIn(String world) {
		// The world name is appended as given, with no case folding. A null world becomes the
		// literal suffix "null".
		return BYPASS + "." + world;
	}

	/**
	 * Setting the flag individually — {@code shadowregions.flag.<name>}.
	 */
	public static String forFlag(String flagName) {
		// forFlag("all") produces the same node as FLAG_ALL_FLAGS.
		return FLAG_ROOT + "." + flagName;
	}

	/**
	 * Membership in the permissions group — {@code group.<name>}.
	 */
	public static String inGroup(String group) {
		// GROUP_ROOT has no plugin prefix, so the result is a bare "group.<name>".
		return GROUP_ROOT + "." + group;
	}

	/**
	 * Prefix for limit nodes under the given root — {@code <root>.}.
	 */
	public static String limitPrefix(String root) {
		// For example, LIMITS_REGIONS gives "shadowregions.limits.regions.", and the limit value
		// follows after it.
		return root + ".";
	}
}
