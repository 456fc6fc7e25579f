package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

/** Ways through a running game, as a player takes them. */
final class Game {
  static GameCanvas g;

  /** A new game from the main menu, leaving any game that runs. */
  static GameCanvas start() throws Exception {
    if (iApp.canvas == null) {
      Phone.start();
    }
    if (MainCanvas.state == 2) {
      MainCanvas.game.clearScene();
    }
    return g = play(0);
  }

  static void waitMap() throws Exception {
    waitFor(() -> g.screenState == 11 && GameCanvas.scriptState == 5);
  }

  /** Walks down from row 3 of column col to whoever stands below, and speaks to them. */
  static void talkTo(int col) {
    g.scrollToTile(col, 3);
    hold(DOWN, 1200);
    press(FIRE);
  }

  /** Opens tab of the game menu (0 status, 1 items, 2 equipment, 3 magic, 4 system). */
  static void openTab(int tab) {
    press(SOFT2);
    for (int i = 0; g.iconMenu.selected != tab; i++) {
      assertTrue("no tab " + tab, i < 10);
      press(RIGHT);
    }
    press(FIRE);
  }

  static void pick(Menu menu, int index) {
    for (int i = 0; menu.getSelected() != index; i++) {
      assertTrue("no item " + index, i < 20);
      press(menu.getSelected() < index ? DOWN : UP);
    }
    press(FIRE);
  }
}
