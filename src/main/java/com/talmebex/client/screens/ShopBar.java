package com.talmebex.client.screens;

import com.talmebex.client.Catalog;
import com.talmebex.client.audio.Sound;
import com.talmebex.client.render.ScreenLayout;
import com.talmebex.shared.EntityKind;
import com.talmebex.shared.Message;
import com.talmebex.shared.MessageType;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.Side;
import com.talmebex.shared.Snapshot;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeDef;
import com.talmebex.shared.UpgradeType;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

/**
 * The shop panel's logic: one row of tabs over one strip of cards.
 *
 * <p>Hotkeys are digits for troops and the letters Z X C V B for powers.
 *
 * <p>Drawing is left to {@link ShopPainter}; the panel's place on screen
 * comes from {@link ScreenLayout}.
 */
public final class ShopBar {

  /**
   * A null message means nothing is sent. Only a Meteor click sets confirm.
   */
  public record Click(Message message, boolean confirm) {}

  enum Tab {
    TROOPS,
    TOWERS,
    UPGRADES,
    POWERS
  }

  /** Hotkey letters, in the same order as {@link #HOTKEY_POWERS}. */
  private static final String POWER_KEYS = "ZXCVB";

  /**
   * Indexed by the position of a letter in POWER_KEYS, so both must keep the same length and
   * order. The Meteor is left out and has no letter key here.
   */
  private static final PowerType[] HOTKEY_POWERS = {
    PowerType.RALLY,
    PowerType.VOLLEY,
    PowerType.REPAIR,
    PowerType.TAR,
    PowerType.STREAK_SHIELD,
  };

  private final ShopPainter painter = new ShopPainter(this);
  private Tab tab = Tab.TROOPS;

  /** The tower picked up, waiting for a slot to be clicked on the board. */
  private TowerType selectedTower;

  private Snapshot snapshot;
  private Side mySide = Side.A;
  private int hovered = -1;

  public TowerType selectedTower() {
    return selectedTower;
  }

  /** Drop the picked-up tower. */
  public void clearSelection() {
    selectedTower = null;
  }

  public void update(Snapshot latest, Side me) {
    this.snapshot = latest;
    this.mySide = me;
  }

  public void draw(Graphics2D g, long nowMs) {
    painter.draw(g, nowMs);
  }

  public void hover(int x, int y) {
    // Reset first so a pointer in the 4px gap between cards hovers nothing.
    hovered = -1;
    List<Enum<?>> items = itemsOfTab();
    for (int i = 0; i < items.size(); i++) {
      if (itemBounds(i).contains(x, y)) {
        hovered = i;
      }
    }
  }

  /**
   * A click on the bar. Most clicks only change local selection; purchases
   * and powers come back as a message for the caller to send.
   */
  public Click click(int x, int y) {
    // Tabs are checked before cards. Switching tabs clears the hover because its index belonged to
    // the old list.
    for (Tab t : Tab.values()) {
      if (tabBounds(t.ordinal()).contains(x, y)) {
        tab = t;
        hovered = -1;
        Sound.play("tab");
        return new Click(null, false);
      }
    }
    List<Enum<?>> items = itemsOfTab();
    for (int i = 0; i < items.size(); i++) {
      if (itemBounds(i).contains(x, y)) {
        return activate(items.get(i));
      }
    }
    return new Click(null, false);
  }

  /** Number keys recruit troops no matter which tab is showing. */
  public Message troopHotkey(int number) {
    TroopType[] all = TroopType.values();
    // Keys are 1-based: 1 picks the first TroopType. Out-of-range numbers return null without any
    // sound.
    if (number < 1 || number > all.length) {
      return null;
    }
    TroopType type = all[number - 1];
    return heard(affordable(type) ? buy(type) : null, "recruit");
  }

  /** Z X C V B use the matching power; null if the key has none or it can't be used. */
  public Message powerHotkey(char key) {
    // Case-insensitive, so 'x' and 'X' both map to index 1, VOLLEY. Keys outside ZXCVB return null
    // without any sound.
    int index = POWER_KEYS.indexOf(Character.toUpperCase(key));
    if (index < 0) {
      return null;
    }
    PowerType type = HOTKEY_POWERS[index];
    boolean usable = affordable(type) && cooldownLeft(type) <= 0;
    return heard(usable ? usePower(type) : null, "buy");
  }

  /** What a shop card's key triggers: digits for troops, ZXCVB for powers. */
  static String hotkeyOf(Enum<?> item) {
    if (item instanceof TroopType troop) {
      // Same 1-based numbering that troopHotkey reads back.
      return Integer.toString(troop.ordinal() + 1);
    }
    if (item instanceof PowerType power) {
      for (int i = 0; i < HOTKEY_POWERS.length; i++) {
        if (HOTKEY_POWERS[i] == power) {
          return POWER_KEYS.substring(i, i + 1);
        }
      }
      // Any power missing from HOTKEY_POWERS gets this label, but powerHotkey never answers to it.
      return "M"; // the Meteor
    }
    // Towers and upgrades have no hotkey.
    return "";
  }

  public static long meteorCost() {
    return Catalog.CONFIG.powers().get(PowerType.METEOR).cost();
  }

  public boolean canAffordMeteor() {
    return affordable(PowerType.METEOR);
  }

  /* ---- messages built outside the bar's own clicks ---- */

  public static Message buildMessage(int slot, TowerType type) {
    return Message.of(MessageType.BUILD_TOWER, Integer.toString(slot), type.name());
  }

  public static Message sellMessage(int slot) {
    return Message.of(MessageType.SELL_TOWER, Integer.toString(slot));
  }

  public static Message usePower(PowerType type) {
    return Message.of(MessageType.USE_POWER, type.name());
  }

  private Click activate(Enum<?> item) {
    if (item instanceof TroopType t) {
      return new Click(heard(affordable(t) ? buy(t) : null, "recruit"), false);
    }
    if (item instanceof TowerType t) {
      // Clicking the picked tower again drops it, and another tower replaces it. Nothing is sent
      // until buildMessage is made for a slot.
      selectedTower = selectedTower == t ? null : t;
      Sound.play("click");
      return new Click(null, false);
    }
    if (item instanceof UpgradeType t) {
      // A maxed upgrade costs -1, so it is never affordable and plays the denial.
      Message msg = affordable(t) ? Message.of(MessageType.BUY_UPGRADE, t.name()) : null;
      return new Click(heard(msg, "upgrade"), false);
    }
    // Anything that is not a troop, tower or upgrade is taken to be a power.
    PowerType p = (PowerType) item;
    boolean usable = affordable(p) && cooldownLeft(p) <= 0;
    Message msg = usable ? usePower(p) : null;
    // The Meteor plays no sound here and asks for confirmation first.
    return new Click(p == PowerType.METEOR ? msg : heard(msg, "buy"), p == PowerType.METEOR);
  }

  /** A null message is a denial; anything else plays the given sound. */
  private static Message heard(Message message, String sound) {
    // Every attempt plays exactly one sound.
    Sound.play(message == null ? "deny" : sound);
    return message;
  }

  private static Message buy(TroopType type) {
    return Message.of(MessageType.BUY_TROOP, type.name());
  }

  /* ---- state for the painter ---- */

  Tab tab() {
    return tab;
  }

  int hovered() {
    return hovered;
  }

  /**
   * Enum declaration order gives card positions, so item i is drawn in itemBounds(i).
   */
  List<Enum<?>> itemsOfTab() {
    return switch (tab) {
      case TROOPS -> List.of(TroopType.values());
      case TOWERS -> List.of(TowerType.values());
      case UPGRADES -> List.of(UpgradeType.values());
      case POWERS -> List.of(PowerType.values());
    };
  }

  long gold() {
    // Before the first snapshot, gold is 0 and only free items are affordable.
    return snapshot == null ? 0 : snapshot.myGold();
  }

  long cooldownLeft(PowerType p) {
    // A power with no cooldown entry counts as ready.
    return snapshot == null ? 0 : snapshot.cooldowns().getOrDefault(p, 0L);
  }

  int troopsAlive() {
    if (snapshot == null) {
      return 0;
    }
    // Counts only this side's troops, for the cap shown in the purse.
    return (int)
        snapshot.entities().stream()
            .filter(e -> e.kind() == EntityKind.TROOP && e.side() == mySide)
            .count();
  }

  int upgradeLevel(UpgradeType type) {
    if (snapshot == null) {
      return 0;
    }
    Map<UpgradeType, Integer> levels =
        mySide == Side.A ? snapshot.upgradesA() : snapshot.upgradesB();
    return levels.getOrDefault(type, 0);
  }

  /** Cost of the next buy: -1 for a maxed upgrade. */
  long costOf(Enum<?> item) {
    if (item instanceof TroopType t) {
      return Catalog.CONFIG.troops().get(t).cost();
    }
    if (item instanceof TowerType t) {
      return Catalog.CONFIG.towers().get(t).cost();
    }
    if (item instanceof UpgradeType t) {
      UpgradeDef def = Catalog.CONFIG.upgrades().get(t);
      int level = upgradeLevel(t);
      // costs is indexed by the current level, so at level 0 the price is costs.get(0). With
      // maxLevel 3, level 3 returns -1.
      return level >= def.maxLevel() ? -1 : def.costs().get(level);
    }
    return Catalog.CONFIG.powers().get((PowerType) item).cost();
  }

  boolean affordable(Enum<?> item) {
    long cost = costOf(item);
    // A negative cost means maxed and is never affordable.
    return cost >= 0 && cost <= gold();
  }

  public static Rectangle tabBounds(int index) {
    Rectangle box = ScreenLayout.SHOP;
    // Tabs are 150 apart and 142 wide, which leaves an 8px gap. Tab 3 starts at box.x + 472.
    return new Rectangle(box.x + 22 + index * 150, box.y + 50, 142, 34);
  }

  public static Rectangle itemBounds(int index) {
    Rectangle box = ScreenLayout.SHOP;
    // Cards are 75 apart and 71 wide. The eighth card, index 7, spans box.x + 545 to 616.
    return new Rectangle(box.x + 20 + index * 75, box.y + 92, 71, 112);
  }
}
