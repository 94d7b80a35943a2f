/*
 * Bridges hidden-player state into the TAB plugin using reflection alone, so this package has no
 * compile-time link to TAB. find resolves TAB's API classes through TAB's own class loader and
 * looks up every needed Method once. It returns a hook, or null when TAB is absent, disabled or
 * shaped differently. apply and clear then turn a player UUID into TAB's player object via the
 * private player helper and fetch the name tag and tab list managers afresh on every call. They
 * read the current state and write only what differs, and any reflective or runtime failure ends
 * the call quietly.
 */
package net.beltaza.hide;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Optional integration with TAB.
 *
 * <p>TAB draws the name over a player's head and the name in the tab list, so
 * a hidden player's name has to be set through TAB as well. The API is reached
 * purely through reflection, so a server without TAB, or with an API that does
 * not match, keeps working without this hook.
 */
final class TabHook {

    /**
     * The API singleton returned by getInstance at find time; every Method below is invoked
     * against it or against objects it hands out, so the handles only make sense together with
     * this instance.
     */
    private final Object api;
    private final Method getPlayer;
    private final Method isLoaded;
    private final Method nameTagManager;
    private final Method tabListManager;
    private final Method hideNameTag;
    private final Method showNameTag;
    private final Method hasHiddenNameTag;
    private final Method setName;
    private final Method getCustomName;

    /**
     * Snapshots taken once in find of whether each manager was non-null; apply and clear do not
     * consult them but ask for the managers again on each call.
     */
    private final boolean ownsNameTags;
    private final boolean ownsTabList;

    /**
     * Private, so find is the only way to obtain a hook, and every Method handle is then non-null
     * and resolved from the same TAB class loader.
     */
    private TabHook(Object api, Method getPlayer, Method isLoaded,
                    Method nameTagManager, Method tabListManager,
                    Method hideNameTag, Method showNameTag, Method hasHiddenNameTag,
                    Method setName, Method getCustomName,
                    boolean ownsNameTags, boolean ownsTabList) {
        this.api = api;
        this.getPlayer = getPlayer;
        this.isLoaded = isLoaded;
        this.nameTagManager = nameTagManager;
        this.tabListManager = tabListManager;
        this.hideNameTag = hideNameTag;
        this.showNameTag = showNameTag;
        this.hasHiddenNameTag = hasHiddenNameTag;
        this.setName = setName;
        this.getCustomName = getCustomName;
        this.ownsNameTags = ownsNameTags;
        this.ownsTabList = ownsTabList;
    }

    /** @return a hook if TAB is here and works, otherwise {@code null} */
    static TabHook find(Logger log) {
        // Looked up by the plugin name TAB; a missing or disabled plugin means no hook, and
        // callers must handle the null return.
        Plugin tab = Bukkit.getPluginManager().getPlugin("TAB");
        if (tab == null || !tab.isEnabled()) {
            return null;
        }
        try {
            // Classes are resolved through TAB's own loader rather than this plugin's and
            // initialized at once, so a missing class surfaces here as ClassNotFoundException and
            // lands in the catch below instead of failing later.
            ClassLoader loader = tab.getClass().getClassLoader();
            Class<?> apiClass = Class.forName("me.neznamy.tab.api.TabAPI", true, loader);
            Class<?> player = Class.forName("me.neznamy.tab.api.TabPlayer", true, loader);

            // getInstance is static, hence the null receiver; the returned object is kept as api
            // for all later calls.
            Object api = apiClass.getMethod("getInstance").invoke(null);

            // Every signature is looked up now, so a mismatch in any one of them rejects the whole
            // hook rather than failing on the first apply.
            Method getPlayer = apiClass.getMethod("getPlayer", UUID.class);
            Method isLoaded = player.getMethod("isLoaded");
            Method nameTagManager = apiClass.getMethod("getNameTagManager");
            Method tabListManager = apiClass.getMethod("getTabListFormatManager");

            Class<?> nameTagIntf = Class.forName("me.neznamy.tab.api.nametag.NameTagManager",
                    true, loader);
            Class<?> tabListIntf = Class.forName("me.neznamy.tab.api.tablist.TabListFormatManager",
                    true, loader);

            // Parameter types use the reflected TabPlayer class, so these lookups only match
            // methods that take TAB's own player type.
            Method hide = nameTagIntf.getMethod("hideNameTag", player);
            Method show = nameTagIntf.getMethod("showNameTag", player);
            Method hasHiddenTag = nameTagIntf.getMethod("hasHiddenNameTag", player);
            Method setName = tabListIntf.getMethod("setName", player, String.class);
            Method customName = tabListIntf.getMethod("getCustomName", player);

            // Invoked here only to learn whether each manager exists, for the log line and the two
            // owns flags; a null means that TAB feature is switched off.
            Object nTags = nameTagManager.invoke(api);
            Object tList = tabListManager.invoke(api);

            TabHook hook = new TabHook(api, getPlayer, isLoaded,
                    nameTagManager, tabListManager,
                    hide, show, hasHiddenTag, setName, customName,
                    nTags != null, tList != null);

            log.info("TAB " + tab.getDescription().getVersion() + " found: name tags "
                    + (nTags != null ? "hidden through TAB" : "not managed by TAB")
                    + ", tab list " + (tList != null ? "set through TAB" : "not managed by TAB") + ".");
            return hook;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // API does not match this version of TAB: run without the hook.
            log.warning("TAB is installed but its API is not the expected one (" + e
                    + ") - SKHide works without it, but TAB may show the real name in the tab list and over the head.");
            // LinkageError is caught as well because link failures such as NoSuchMethodError or
            // NoClassDefFoundError are errors, not exceptions, and would otherwise escape find.
            return null;
        }
    }

    /** @return whether TAB manages name tags and so owns the overhead display */
    boolean ownsNameTags() {
        return ownsNameTags;
    }

    /** @return whether TAB manages the tab list name */
    boolean ownsTabList() {
        return ownsTabList;
    }

    /**
     * Hides or shows the name tag and sets the tab list name.
     *
     * @param hideTag whether the player currently has to vanish
     * @param tabName the name to show in the tab list, or {@code null} to write
     *                nothing in there
     * @return {@code false} if TAB doesn't know this player yet or the call
     *         failed
     */
    boolean apply(UUID uuid, boolean hideTag, String tabName) {
        // A player TAB does not know or has not loaded yet yields false, so the caller can tell
        // that nothing was written.
        Object tabPlayer = player(uuid);
        if (tabPlayer == null) {
            return false;
        }
        try {
            // Fetched per call; a null manager skips the name tag step, but the tab list step
            // below still runs.
            Object manager = nameTagManager.invoke(api);
            if (manager != null) {
                // Reading the current state first means hide or show only runs on a real change:
                // hideTag true with hidden false hides, hideTag true with hidden true does
                // nothing, hideTag false with hidden true shows. The cast unboxes the returned
                // Boolean; anything else throws ClassCastException, caught below.
                boolean hidden = (boolean) hasHiddenNameTag.invoke(manager, tabPlayer);
                if (hideTag && !hidden) {
                    hideNameTag.invoke(manager, tabPlayer);
                } else if (!hideTag && hidden) {
                    showNameTag.invoke(manager, tabPlayer);
                }
            }
            Object tabManager = tabListManager.invoke(api);
            // Writes only when a name was given and differs from TAB's current custom name, so
            // repeating the same tabName costs one read and no write; Objects.equals also counts a
            // null current name as different.
            if (tabManager != null && tabName != null
                    && !Objects.equals(getCustomName.invoke(tabManager, tabPlayer), tabName)) {
                setName.invoke(tabManager, tabPlayer, tabName);
            }
            // True means every needed TAB call succeeded, including the case where nothing had to
            // change.
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // An exception thrown inside a TAB method arrives wrapped in
            // InvocationTargetException, a ReflectiveOperationException, so it also ends here as
            // false.
            return false;
        }
    }

    /** Undoes everything written for this player. */
    void clear(UUID uuid) {
        // Unknown or unloaded players have nothing to undo, so clear returns without error.
        Object tabPlayer = player(uuid);
        if (tabPlayer == null) {
            return;
        }
        try {
            // Mirrors apply: the tag is shown only if TAB reports it hidden, and the tab list name
            // is reset by passing null only if a custom name is set.
            Object manager = nameTagManager.invoke(api);
            if (manager != null && (boolean) hasHiddenNameTag.invoke(manager, tabPlayer)) {
                showNameTag.invoke(manager, tabPlayer);
            }
            Object tabManager = tabListManager.invoke(api);
            // Both steps share one try block, so if the name tag step throws, this tab list step
            // is skipped.
            if (tabManager != null && getCustomName.invoke(tabManager, tabPlayer) != null) {
                setName.invoke(tabManager, tabPlayer, null);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // TAB call failed; nothing more to undo
        }
    }

    /**
     * Returns null both when TAB does not know the UUID and when its player is not loaded yet, so
     * apply and clear treat the two cases alike.
     */
    private Object player(UUID uuid) {
        try {
            Object tabPlayer = getPlayer.invoke(api, uuid);
            if (tabPlayer == null || !(boolean) isLoaded.invoke(tabPlayer)) {
                return null;
            }
            return tabPlayer;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
