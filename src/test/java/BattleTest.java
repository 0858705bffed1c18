/*
 * Plays whole battles through the running emulator: each test starts a new game, walks onto map 2
 * until the dice bring an encounter, then presses keys and waits for the game loop to reach each
 * battle state before asserting. The dice fixes encounters, hits and flight, and fields such as
 * the gauge and attack are set directly to force an outcome.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: a battle from its start to its end. */
public class BattleTest
{
    private GameScreen game;
    private final Phone.Dice dice = new Phone.Dice();

    private int get(String name) throws Exception
    {
        return Phone.getInt(game, name);
    }

    /** Walks from map 0 onto map 2, where the dice bring a battle of three kind-0 enemies at the first step. */
    private void meetThreeSnakes() throws Exception
    {
        game = Phone.newGame();
        Phone.set(game, "random", dice);
        Phone.ints(game, "flags")[12] = Integer.MAX_VALUE;
        Phone.place(game, 21, 15);
        Phone.walk(Phone.UP, "map 2", () -> get("mapId") == 2);
        // Dice 2 brings the encounter; it goes back to its largest before the fight so that no
        // blow is dodged.
        dice.value = 2;
        Phone.walk(Phone.UP, "a battle", () -> get("gameState") == 1);
        dice.value = Integer.MAX_VALUE;
        assertEquals(3, get("enemyCount"));
        assertEquals(0, get("enemyKind"));
    }

    private void waitForBattleState(final int battleState, final int actor) throws Exception
    {
        // Actor index is checked as well, since state 4 recurs for each party member's command.
        Phone.waitFor("battle state " + battleState, () -> get("battleState") == battleState && get("actorIndex") == actor);
    }

    private void command(int choice) throws Exception
    {
        Phone.choose(game, "menuChoice", choice);
    }

    @Test
    public void gaugeAttackSkillDefendItemAndFlee() throws Exception
    {
        meetThreeSnakes();
        final int gauge = get("gaugeLevel");
        // Waits until the gauge moves, so the battle loop is running, before forcing it to 0 so
        // the party acts first.
        Phone.waitFor("the gauge to move", () -> get("gaugeLevel") != gauge);
        Phone.set(game, "gaugeLevel", new Integer(0));
        Phone.press(Phone.SELECT);
        waitForBattleState(4, 0);
        command(0);
        waitForBattleState(2, 0);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("target 1", () -> get("targetIndex") == 1);
        Phone.press(Phone.SELECT);
        waitForBattleState(4, 1);
        assertEquals(15, Phone.ints(game, "enemyHp")[1]);
        assertEquals(20, Phone.ints(game, "enemyHp")[0]);
        // Defend ends the round: the enemies act, and the turn returns to actor 0 with turnCount
        // 1.
        command(2);
        waitForBattleState(4, 0);
        assertEquals(1, get("turnCount"));
        int[] hp = Phone.ints(game, "actorHp");
        assertTrue(hp[0] < 50 || hp[1] < 150);
        command(1);
        waitForBattleState(11, 0);
        Phone.press(Phone.SELECT);
        waitForBattleState(17, 0);
        Phone.press(Phone.SELECT);
        waitForBattleState(4, 1);
        // Skill 0 took 10 of actor 0's 30 MP.
        assertEquals(20, Phone.ints(game, "actorMp")[0]);
        command(3);
        waitForBattleState(12, 1);
        Phone.press(Phone.SELECT);
        waitForBattleState(20, 1);
        Phone.press(Phone.SELECT);
        waitForBattleState(4, 0);
        assertEquals(1, Phone.ints(game, "itemCounts")[0]);
        // Dice 0 lets the flight succeed, returning to the map (gameState 2).
        dice.value = 0;
        command(4);
        Phone.waitFor("the flight", () -> get("gameState") == 2);
    }

    @Test
    public void aWinShowsTheResultsAndALossEndsTheGame() throws Exception
    {
        meetThreeSnakes();
        // An attack of 100 lets the party win before the enemies act.
        Phone.ints(game, "actorAttack")[0] = 100;
        Phone.ints(game, "actorAttack")[1] = 100;
        Phone.set(game, "gaugeLevel", new Integer(0));
        Phone.fight(game);
        assertEquals(15, get("battleState"));
        assertTrue(get("gainedGold") >= 100);
        // A new game starts with no gold, so gold equals gainedGold, and all 120 experience goes
        // to actor 0.
        assertEquals(get("gainedGold"), get("gold"));
        assertEquals(120, get("gainedExp"));
        assertEquals(120, Phone.ints(game, "actorExp")[0]);
        assertEquals(0, Phone.ints(game, "actorExp")[1]);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the map", () -> get("gameState") == 2);

        Phone.ints(game, "actorHp")[0] = 1;
        Phone.ints(game, "actorHp")[1] = 1;
        dice.value = 2;
        Phone.walk(Phone.UP, "a battle", () -> get("gameState") == 1);
        dice.value = Integer.MAX_VALUE;
        // A gauge of 30 lets the enemies move first and finish a party left at 1 HP.
        Phone.set(game, "gaugeLevel", new Integer(30));
        Phone.press(Phone.SELECT);
        Phone.waitFor("game over", () -> get("gameState") == 3);
        // Leaving game over must reach the main menu within the same MIDlet, not start a new one.
        final Object ghost = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", () -> Phone.screen() instanceof MenuCanvas);
        assertEquals(ghost, MIDletBridge.getCurrentMIDlet());
    }
}
