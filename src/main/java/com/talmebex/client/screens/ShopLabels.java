/*
 * Maps every troop, tower, upgrade and power to the short name printed on its shop card. of
 * dispatches on the item's enum class to one of four switches.
 */
package com.talmebex.client.screens;

import com.talmebex.shared.PowerType;
import com.talmebex.shared.TowerType;
import com.talmebex.shared.TroopType;
import com.talmebex.shared.UpgradeType;

/**
 * Short button labels for the shop cards, which are only 71px wide.
 */
final class ShopLabels {

  private ShopLabels() {}

  /**
   * Precondition: item must be one of the four shop enums; anything not a troop, tower or upgrade
   * is cast to PowerType, so any other enum throws ClassCastException.
   */
  static String of(Enum<?> item) {
    if (item instanceof TroopType troop) {
      return troop(troop);
    }
    if (item instanceof TowerType tower) {
      return tower(tower);
    }
    if (item instanceof UpgradeType upgrade) {
      return upgrade(upgrade);
    }
    return power((PowerType) item);
  }

  static String troop(TroopType type) {
    // These switch expressions have no default, so each must list every constant of its enum to
    // compile; adding a constant without a label here breaks the build.
    return switch (type) {
      case MILITIA -> "Militia";
      case SCOUT -> "Scout";
      case FOOTMAN -> "Footman";
      case ARCHER -> "Archer";
      case KNIGHT -> "Knight";
      case GRIFFIN -> "Griffin";
      case RAM -> "Ram";
      case SAPPER -> "Sapper";
    };
  }

  static String tower(TowerType type) {
    return switch (type) {
      case ARROW_TOWER -> "Archer T.";
      case BALLISTA -> "Ballista";
      case FIRE_POT -> "Fire Pot";
      case BOLAS -> "Bolas";
      case WINDLASS -> "Windlass";
      case CAULDRON -> "Cauldron";
      case BARRACKS -> "Barracks";
      case WALL -> "Wall";
    };
  }

  static String upgrade(UpgradeType type) {
    return switch (type) {
      case FARMS -> "Farms";
      case MASONRY -> "Masonry";
      case BLACKSMITH -> "Blacksmith";
      case ARMORY -> "Armory";
      case FLETCHING -> "Fletching";
      case DRILL_YARD -> "Drill Yard";
      case CASTLE_WALLS -> "Walls";
    };
  }

  static String power(PowerType type) {
    return switch (type) {
      case RALLY -> "Rally";
      case VOLLEY -> "Volley";
      case REPAIR -> "Repair";
      case TAR -> "Tar Pit";
      case STREAK_SHIELD -> "Shield";
      case METEOR -> "Meteor";
    };
  }
}
