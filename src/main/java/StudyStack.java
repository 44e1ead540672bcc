import java.util.Random;

/**
 * A StudyStack maintains the data for the questions and answers that
 * the user wants to memorize.
 *
 */

public class StudyStack {
  /**
   * A StudyStack is characterized by its name, a description and some cards.
   * To fill the stack: addCardData(cardDataArray) up to numCards times.
   * @param stackName String
   * @param stackDescription String
   * @param flapNames String[]
   * @param numCards int
   */
  public StudyStack(String stackName, String stackDescription, String[] flapNames, int numCards) {
    this.name = stackName;
    this.description = stackDescription;
    this.flaps = flapNames;
    // Capacity is fixed here. Adding more than numCards cards throws
    // ArrayIndexOutOfBoundsException.
    this.cards = new String[numCards][flapNames.length];
    this.numCards = 0;
  }

  /**
   * Creates a stack with the given name, no description, no flaps
   * and no room for cards.
   * @param stackName String
   */
  public StudyStack(String stackName) {
    this(stackName, "", new String[0], 0);
  }

  public void addCardData(String[] cardData) {
    // The caller's array itself is stored, not a copy.
    cards[numCards] = cardData;
    numCards++;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String[] getFlaps() {
    return flaps;
  }

  /**
   * Returns the data for the card with the given index.
   * @param cardNumber int
   * @return String[]
   */
  public String[] getCardData(int cardNumber) {
    return cards[cardNumber];
  }

  public int getNumCards() {
    return numCards;
  }

  /**
   * Returns a random non-negative int lower than maxValue.
   * @param maxValue int
   * @return int
   */
  public static int getRandom(int maxValue) {
    // maxValue must be positive, since zero throws ArithmeticException. The remainder of a
    // negative int is negative, hence abs: -7 % 5 gives -2, then 2.
    return Math.abs(random.nextInt() % maxValue);
  }

  /**
   * Switches each card against another random card so the order of the cards
   * is shuffled.
   */
  public void shuffle() {
    // Only filled slots are swapped, so an empty stack never calls getRandom with 0. A card may be
    // swapped with itself.
    for (int i = 0; i < numCards; i++) {
      int randomCardIndex = getRandom(numCards);
      String[] randomCard = getCardData(randomCardIndex);
      cards[randomCardIndex] = cards[i];
      cards[i] = randomCard;
    }
  }

  private String name;

  private String description;

  private String[] flaps;

  private String[][] cards;

  private int numCards = 0;

  /**
   * Seeding from the clock gives a different order on each run.
   */
  private static Random random = new Random(System.currentTimeMillis());

}
