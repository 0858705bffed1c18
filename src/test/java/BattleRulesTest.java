/*
 * Checks battle arithmetic, item effects, levelling, rewards and key handling by reaching into one
 * GameScreen through Phone: it sets fields, calls private methods such as updateBattle,
 * handleBattleKey and useItem directly, and reads the game's arrays back. Before every case the
 * party's state, HP and MP and three kind-0 enemies are reset. The dice replaces the game's random
 * source, so each roll is fixed.
 */
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules that battles, items and experience rest on, called on a game whose loop stands in the
 * in-game menu, so that only the test moves the battle on.
 */
public class BattleRulesTest
{
    /**
     * Made once and shared by every case, so levels, experience, attack and gold changed by one
     * case carry into later ones; battle() resets only state, HP, MP and enemies.
     */
    private static GameScreen game;
    private static final Phone.Dice dice = new Phone.Dice();
    /**
     * Tests write into these arrays and read results from them, so they rely on Phone.ints handing
     * back the game's own arrays; battle() installs new state, HP and MP arrays, so all four are
     * fetched again after each reset.
     */
    private int[] hp, mp, state, enemyHp;

    @BeforeClass
    public static void newGame() throws Exception
    {
        game = Phone.newGame();
        Phone.set(game, "random", dice);
    }

    /** A fresh party of actors 0 and 1 against count enemies of a kind. */
    private void battle(int kind, int count) throws Exception
    {
        battle(kind, count, new int[] {0, 0, -1, -1});
    }

    private void battle(int kind, int count, int[] party) throws Exception
    {
        Phone.set(game, "actorState", party);
        Phone.set(game, "actorHp", new int[] {50, 150, 40, 60});
        Phone.set(game, "actorMp", new int[] {30, 0, 35, 25});
        Phone.call(game, "spawnEncounter", kind, count);
        set("gameState", 5);
        hp = Phone.ints(game, "actorHp");
        mp = Phone.ints(game, "actorMp");
        state = Phone.ints(game, "actorState");
        enemyHp = Phone.ints(game, "enemyHp");
        // The dice starts each case at its largest so that no attack is dodged;
        // dodgesAndActorZerosShield shows that 0 makes both sides miss.
        dice.value = Integer.MAX_VALUE;
    }

    @Before
    public void startOfEachCase() throws Exception
    {
        battle(0, 3);
    }

    private void set(String name, int value) throws Exception
    {
        Phone.set(game, name, new Integer(value));
    }

    private int get(String name) throws Exception
    {
        return Phone.getInt(game, name);
    }

    private void step(int battleState, int actor, int target) throws Exception
    {
        set("battleState", battleState);
        set("actorIndex", actor);
        set("targetIndex", target);
        Phone.call(game, "updateBattle");
    }

    /** Runs an attack's animation (7 the party's, 8 an enemy's) until it hits, then the damage step. */
    private void attack(int battleState, int actor, int target) throws Exception
    {
        // The loop never ends if the animation never leaves battleState; the final call outside it
        // is the damage step that the test then checks.
        step(battleState, actor, target);
        while(get("battleState") == battleState)
            Phone.call(game, "updateBattle");
        Phone.call(game, "updateBattle");
    }

    @Test
    public void damageIsAttackPlusBonusLessGuardAtLeastOne() throws Exception
    {
        // Actor 0 takes kind-0 enemy 1 from 20 to 15; by the test's name, a kind-8 enemy's guard
        // leaves only the floor of one damage, ending it at 32766.
        attack(7, 0, 1);
        assertEquals(15, enemyHp[1]);
        battle(8, 1);
        attack(7, 0, 0);
        assertEquals(32766, enemyHp[0]);
        // With state 2, actor 3 takes part and deals 16 to a kind-0 enemy, leaving 4 of its 20.
        battle(0, 1, new int[] {0, 0, -1, 2});
        attack(7, 3, 0);
        assertEquals(20 - 16, enemyHp[0]);
        // Kind 5 against actor 1: 38 - 3 - 15 = 20, halved after defend; the minimum 1 is not.
        battle(5, 2);
        set("menuChoice", 0);
        // Command 0 is attack, so actor 1 drops from 150 to 130; with command 2, defend, the next
        // blow is halved to 10.
        attack(8, 1, 1);
        assertEquals(130, hp[1]);
        set("menuChoice", 2);
        attack(8, 1, 1);
        assertEquals(120, hp[1]);
        battle(0, 1);
        set("menuChoice", 2);
        attack(8, 0, 1);
        assertEquals(149, hp[1]);
    }

    @Test
    public void dodgesAndActorZerosShield() throws Exception
    {
        // With the dice at 0, the party's attack on enemy 0 and the enemy's attack on actor 1 both
        // miss.
        dice.value = 0;
        attack(7, 0, 0);
        assertEquals(20, enemyHp[0]);
        attack(8, 0, 1);
        assertEquals(150, hp[1]);
        dice.value = Integer.MAX_VALUE;
        // While actor 0 has state 5 and is alive, blows on actor 1 do nothing; at 0 HP it no
        // longer shields.
        state[0] = 5;
        attack(8, 0, 1);
        assertEquals(150, hp[1]);
        hp[0] = 0;
        attack(8, 0, 1);
        assertTrue(hp[1] < 150);
    }

    @Test
    public void thunderHurtsItsTargetAsAnAttackDoes() throws Exception
    {
        battle(7, 1);
        TileSprite target = ((TileSprite[])Phone.get(GameScreen.class, game, "actorSprites"))[1];
        int y = target.getOffsetY();
        attack(21, 0, 1);
        assertTrue(hp[1] < 150);
        assertEquals(y, target.getOffsetY());
    }

    @Test
    public void aSkillCostsLessThanTheMp() throws Exception
    {
        set("actorIndex", 0);
        set("skillCursor", 0);
        set("battleState", 11);
        // Skill 0 costs 10: with exactly 10 MP the key does nothing, and with 11 it moves to state
        // 17 and leaves 1.
        mp[0] = 10;
        Phone.call(game, "handleBattleKey", Phone.SELECT);
        assertEquals(11, get("battleState"));
        assertEquals(10, mp[0]);
        mp[0] = 11;
        Phone.call(game, "handleBattleKey", Phone.SELECT);
        assertEquals(17, get("battleState"));
        assertEquals(1, mp[0]);
    }

    @Test
    public void healsAreCappedSkipTheFallenAndReviveByATenth() throws Exception
    {
        // Item 1 on actor 0 at 40 stops at its maximum of 50, item 0 leaves a fallen actor at 0,
        // and item 3 keeps MP at its cap of 30.
        hp[0] = 40;
        Phone.call(game, "useItem", 1, 0);
        assertEquals(50, hp[0]);
        hp[0] = 0;
        Phone.call(game, "useItem", 0, 0);
        assertEquals(0, hp[0]);
        Phone.call(game, "useItem", 3, 0);
        assertEquals(30, mp[0]);
        hp[1] = 10;
        hp[2] = 10;
        // Item 2 heals the whole party: actor 1 rises from 10 to 60, while fallen actor 0 and
        // actor 2 in state -1 are skipped.
        Phone.call(game, "useItem", 2, 0);
        assertEquals(0, hp[0]);
        assertEquals(60, hp[1]);
        assertEquals(10, hp[2]);
        // Item 5 gives a tenth of actor 0's maximum of 50, so each use adds 5, even once actor 0
        // is alive again.
        Phone.call(game, "useItem", 5, 0);
        assertEquals(5, hp[0]);
        Phone.call(game, "useItem", 5, 0);
        assertEquals(10, hp[0]);
    }

    @Test
    public void experienceAndLevels() throws Exception
    {
        // These values fit expForLevel(n) = 50 * (n*n + 5*n), and level L needs expForLevel(L -
        // 1): 1300 reaches 1200 for level 4 but not 1800 for level 5.
        assertEquals(0, Phone.call(game, "expForLevel", 0));
        assertEquals(300, Phone.call(game, "expForLevel", 1));
        assertEquals(700, Phone.call(game, "expForLevel", 2));
        int[] levels = Phone.ints(game, "actorLevels");
        int[] exp = Phone.ints(game, "actorExp");
        int[] maxHp = Phone.ints(game, "actorMaxHp");
        int[] attack = Phone.ints(game, "actorAttack");
        Vector[] skills = (Vector[])Phone.get(GameScreen.class, game, "actorItems");
        levels[0] = 1;
        exp[0] = 1300;
        int hpBefore = maxHp[0], attackBefore = attack[0];
        Phone.call(game, "checkLevelUp", 0);
        assertEquals(4, levels[0]);
        assertEquals(hpBefore + 5, maxHp[0]);
        assertEquals(attackBefore + 2, attack[0]);
        // 6301 passes expForLevel(9) = 6300, giving level 10, at which skill 1 is learned.
        levels[0] = 9;
        exp[0] = 6301;
        Phone.call(game, "checkLevelUp", 0);
        assertEquals(10, levels[0]);
        assertEquals(new Integer(1), skills[0].lastElement());
        // Actor 3 joins at the average of 10 and 10, and knows both its skills.
        int attack3 = attack[3];
        Phone.call(game, "levelUp", 3);
        assertEquals(10, levels[3]);
        assertEquals(0, state[3]);
        // The joiner's experience lands exactly on expForLevel(9), the least needed for level 10.
        assertEquals(50 * (81 + 45), exp[3]);
        assertEquals(attack3 + 18, attack[3]);
        assertEquals(2, skills[3].size());
    }

    @Test
    public void rewardsAreSplitAmongTheLiving() throws Exception
    {
        // Actor 2 is in the party but at 0 HP; all 120 experience goes to actor 0, none to actor 1
        // or actor 2, and gold rises by 100 to 149.
        state[2] = 0;
        hp[2] = 0;
        int[] exp = Phone.ints(game, "actorExp");
        exp[0] = exp[1] = exp[2] = 0;
        int gold = get("gold");
        Phone.call(game, "finishBattleAndRewards");
        assertEquals(120, exp[0]);
        assertEquals(0, exp[1]);
        assertEquals(0, exp[2]);
        assertTrue(get("gold") - gold >= 100 && get("gold") - gold < 150);
    }

    @Test
    public void theGaugeDecidesWhoMovesFirst() throws Exception
    {
        set("gaugeLevel", 14);
        // A gauge of 14 gives the party the first move (state 4); 15 gives it to the enemies
        // (state 8 with enemy 0 attacking), after state 3 is restored.
        Phone.call(game, "handleBattleKey", Phone.SELECT);
        assertEquals(4, get("battleState"));
        set("battleState", 3);
        set("gaugeLevel", 15);
        Phone.call(game, "handleBattleKey", Phone.SELECT);
        assertEquals(8, get("battleState"));
        assertEquals(0, get("actorIndex"));
    }

    @Test
    public void targetsCyclePastTheDead() throws Exception
    {
        enemyHp[1] = 0;
        set("battleState", 2);
        set("targetIndex", 0);
        // With enemy 1 at 0 HP, RIGHT from 0 skips to 2 and then wraps to 0, and LEFT from 0 wraps
        // back to 2.
        Phone.call(game, "handleBattleKey", Phone.RIGHT);
        assertEquals(2, get("targetIndex"));
        Phone.call(game, "handleBattleKey", Phone.RIGHT);
        assertEquals(0, get("targetIndex"));
        Phone.call(game, "handleBattleKey", Phone.LEFT);
        assertEquals(2, get("targetIndex"));
    }
}
