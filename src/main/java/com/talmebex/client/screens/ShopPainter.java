/*
 * Paints the shop panel each frame from state it reads through ShopBar: a wooden backing, the
 * purse and troop count, the tab row, one card per item of the open tab, and one line of help
 * text. Tab and card rectangles come from ShopBar's static bounds, the same ones ShopBar uses for
 * hover and click hit tests, so what is drawn lines up with what is clickable. shownGold is the
 * only state kept here and it carries over between frames, so the purse easing advances once per
 * draw call.
 */
package com.talmebex.client.screens;

import com.talmebex.client.Catalog;
import com.talmebex.client.render.Icons;
import com.talmebex.client.render.ScreenLayout;
import com.talmebex.client.render.SpriteDraw;
import com.talmebex.client.render.Theme;
import com.talmebex.shared.PowerDef;
import com.talmebex.shared.PowerType;
import com.talmebex.shared.TowerDef;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopDef;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeDef;
import com.talmebex.shared.UpgradeType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Optional;

/**
 * Paints the shop strip: a purse that counts coins instead of jumping,
 * cards with price and hotkey, and a line of help describing the hovered card.
 *
 * <p>Held by {@link ShopBar}; reads its state, owns nothing of it.
 */
final class ShopPainter {

  private static final String[] TAB_NAMES = {"Troops", "Towers", "Upgrades", "Powers"};

  private final ShopBar shop;
  private final Icons icons = new Icons(Theme.art());
  private double shownGold;

  ShopPainter(ShopBar shop) {
    this.shop = shop;
  }

  /**
   * Order matters: the backing panel goes first and each later layer paints over it.
   */
  void draw(Graphics2D g, long nowMs) {
    Rectangle box = ScreenLayout.SHOP;
    Theme.panel(g, Theme.Panel.WOOD, box.x - 4, box.y - 4, box.width + 10, box.height + 14, 0.5);

    drawPurse(g, box);
    for (int i = 0; i < TAB_NAMES.length; i++) {
      Rectangle r = ShopBar.tabBounds(i);
      // Tabs are matched by ordinal, so TAB_NAMES must stay in the same order as the Tab enum.
      boolean open = shop.tab().ordinal() == i;
      // Open tabs are pushed into the plank.
      Theme.panel(g, open ? Theme.Panel.BUTTON_DOWN : Theme.Panel.BUTTON, r.x, r.y, r.width, r.height, 0.3);
      Theme.centered(
          g,
          TAB_NAMES[i],
          r.x + r.width / 2,
          r.y + (open ? 24 : 21),
          Theme.font(16),
          open ? Theme.GOLD : Theme.TEXT);
    }

    // Card i uses itemBounds(i), the same index ShopBar.hover stores, so hovered() lines up with
    // the card drawn here.
    List<Enum<?>> items = shop.itemsOfTab();
    for (int i = 0; i < items.size(); i++) {
      drawItem(g, ShopBar.itemBounds(i), items.get(i), i == shop.hovered(), nowMs);
    }

    // One line of help beneath the cards, always: what will clicking do?
    String help = shop.hovered() >= 0 && shop.hovered() < items.size()
        ? describe(items.get(shop.hovered()))
        : hint();
    // The text starts 30px in and is cut to box.width - 60, leaving a 30px margin on each side.
    Theme.text(g, fit(g, help, box.width - 60), box.x + 30, box.y + 228, Theme.font(13), Theme.TEXT);
  }

  private void drawPurse(Graphics2D g, Rectangle box) {
    long gold = shop.gold();
    // Ease the shown amount toward the real one instead of jumping.
    shownGold += (gold - shownGold) * 0.25;
    // Each frame closes a quarter of the gap: from 0 toward 100 it shows 25, 43.75, 57.8 and so
    // on; the snap stops it creeping just below the real amount.
    if (Math.abs(gold - shownGold) < 1) {
      shownGold = gold;
    }
    Optional<BufferedImage> coin = icons.coin();
    if (coin.isPresent()) {
      SpriteDraw.fit(g, coin.get(), box.x + 26, box.y + 12, 32);
    }
    Theme.text(g, String.format("%,d", Math.round(shownGold)), box.x + 64, box.y + 38, Theme.font(26), Theme.GOLD);

    int cap = (int) Catalog.CONFIG.setting("troop_cap");
    int alive = shop.troopsAlive();
    // Red once the troop cap is reached.
    Theme.rightAligned(
        g,
        "Troops " + alive + " / " + cap,
        box.x + box.width - 30,
        box.y + 36,
        Theme.font(15),
        alive >= cap ? Theme.DANGER : Theme.TEXT_DIM);
  }

  private void drawItem(Graphics2D g, Rectangle r, Enum<?> item, boolean hovered, long nowMs) {
    long cost = shop.costOf(item);
    // Only powers have cooldowns; other items get 0, so for them usable depends on gold alone.
    long cooldown = item instanceof PowerType p ? shop.cooldownLeft(p) : 0;
    boolean usable = shop.affordable(item) && cooldown <= 0;

    Theme.panel(g, usable ? Theme.Panel.PAPER : Theme.Panel.DARK, r.x, r.y, r.width, r.height, 0.3);
    Color ink = usable ? Theme.INK : Theme.TEXT_DIM;

    Optional<BufferedImage> icon = icons.of(item);
    if (icon.isPresent()) {
      SpriteDraw.fit(g, icon.get(), r.x + 13, r.y + 9, 45);
    }

    g.setFont(Theme.font(12));
    g.setColor(ink);
    String name = ShopLabels.of(item); // short label that fits the card
    g.drawString(name, r.x + (r.width - g.getFontMetrics().stringWidth(name)) / 2, r.y + 70);

    String price = cost < 0 ? "MAX" : Long.toString(cost);
    g.setFont(Theme.font(14));
    // A maxed upgrade shows MAX in green, an unaffordable price in red, otherwise it uses the card
    // ink, which is dim while a power cools down.
    g.setColor(cost < 0 ? Theme.GOOD : shop.affordable(item) ? ink : Theme.DANGER);
    g.drawString(price, r.x + (r.width - g.getFontMetrics().stringWidth(price)) / 2, r.y + 87);

    g.setFont(Theme.font(11));
    g.setColor(ink);
    String note = note(item, cooldown);
    g.drawString(note, r.x + (r.width - g.getFontMetrics().stringWidth(note)) / 2, r.y + 101);

    if (cooldown > 0) {
      // A dark cover shrinks down the card as the cooldown runs out.
      long total = Catalog.CONFIG.powers().get((PowerType) item).cooldownMs();
      // The cover spans the inner height (r.height - 8); with height 112, 3000 ms left of 6000
      // covers 52px. Math.max(1, total) avoids dividing by zero and Math.min caps the cover at
      // full height.
      int covered = (int) ((r.height - 8) * Math.min(1.0, (double) cooldown / Math.max(1, total)));
      g.setColor(new Color(20, 14, 24, 150));
      g.fillRect(r.x + 4, r.y + r.height - 4 - covered, r.width - 8, covered);
      // Adding 999 rounds up: 1 ms left shows 1s, 1000 shows 1s, 1001 shows 2s, so 0s never
      // appears while cooling.
      Theme.centered(g, (cooldown + 999) / 1000 + "s", r.x + r.width / 2, r.y + 44, Theme.font(22), Theme.TEXT);
    }

    if (item == shop.selectedTower()) {
      // The selected tower pulses gold.
      int alpha = 170 + (int) (80 * Math.sin(nowMs / 150.0));
      outline(g, r, new Color(0xFF, 0xD2, 0x3F, alpha), 4f);
    } else if (hovered) {
      outline(g, r, new Color(255, 255, 255, 150), 2f);
    }
  }

  private static void outline(Graphics2D g, Rectangle r, Color color, float width) {
    g.setColor(color);
    g.setStroke(new BasicStroke(width));
    g.drawRoundRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2, 12, 12);
    // Restores a 1px stroke so later drawing on the shared Graphics is not thickened.
    g.setStroke(new BasicStroke(1));
  }

  /**
   * Upgrades show level over max; towers show a prompt only while selected; troops and powers show
   * their hotkey, and powers show cooling instead while on cooldown.
   */
  private String note(Enum<?> item, long cooldown) {
    if (item instanceof UpgradeType t) {
      return "Lv " + shop.upgradeLevel(t) + " / " + Catalog.CONFIG.upgrades().get(t).maxLevel();
    }
    if (item instanceof TowerType t) {
      return t == shop.selectedTower() ? "pick a slot" : "";
    }
    String key = ShopBar.hotkeyOf(item);
    return cooldown > 0 ? "cooling" : "key " + key;
  }

  /** The card's effect in full, shown while it is hovered. */
  static String describe(Enum<?> item) {
    // Any item not a troop, tower or upgrade is cast to PowerType, the same precondition as
    // ShopLabels.of.
    if (item instanceof TroopType t) {
      TroopDef def = Catalog.CONFIG.troops().get(t);
      return def.name() + ": " + def.hp() + " HP, " + def.damage() + " damage. " + def.special();
    }
    if (item instanceof TowerType t) {
      TowerDef def = Catalog.CONFIG.towers().get(t);
      return def.name() + ": " + def.hp() + " HP. " + def.special();
    }
    if (item instanceof UpgradeType t) {
      UpgradeDef def = Catalog.CONFIG.upgrades().get(t);
      return def.name() + ": " + def.description();
    }
    PowerDef def = Catalog.CONFIG.powers().get((PowerType) item);
    return def.name() + ": " + def.description();
  }

  private String hint() {
    return switch (shop.tab()) {
      case TROOPS -> "Click or press 1-8. Troops leave the gate one at a time.";
      // The towers hint changes once a tower is picked up, telling the player the next click goes
      // on the board.
      case TOWERS -> shop.selectedTower() == null
          ? "Click a tower, then an empty slot on your side."
          : "Now click a glowing slot. Click the tower again to cancel. Click a built tower to sell it.";
      case UPGRADES -> "Upgrades last the whole match. Your rival can see which ones you have.";
      case POWERS -> "Press Z X C V B, or click. The Meteor (M) asks first.";
    };
  }

  /** Fit a sentence to the panel by ellipsis, not by overflowing the wall. */
  private static String fit(Graphics2D g, String text, int width) {
    // Measures with the same 13pt font the help line is drawn in at the caller, so the measured
    // width matches the painted one.
    FontMetrics fm = g.getFontMetrics(Theme.font(13));
    if (fm.stringWidth(text) <= width) {
      return text;
    }
    String cut = text;
    // Drops one character at a time until the text plus the ellipsis fits; it stops at one
    // character, so a very narrow width can still overflow.
    while (cut.length() > 1 && fm.stringWidth(cut + "...") > width) {
      cut = cut.substring(0, cut.length() - 1);
    }
    return cut + "...";
  }
}
