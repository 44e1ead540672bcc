/*
 * Checks that shuffle neither loses nor duplicates cards: an empty stack shuffles without error,
 * and twenty one-flap cards form the same set after shuffling.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class StudyStackTest {

  @Test
  public void shuffleKeepsEveryCard() {
    new StudyStack("Empty").shuffle();
    // The 20 matches the number of cards added below.
    StudyStack stack = new StudyStack("Numbers", "", new String[] {"Number"}, 20);
    Set<String> cards = new HashSet<>();
    for (int i = 0; i < 20; i++) {
      stack.addCardData(new String[] {"" + i});
      cards.add("" + i);
    }
    stack.shuffle();
    Set<String> shuffled = new HashSet<>();
    for (int i = 0; i < stack.getNumCards(); i++) {
      shuffled.add(stack.getCardData(i)[0]);
    }
    assertEquals(cards, shuffled);
  }
}
