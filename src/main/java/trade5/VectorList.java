package trade5;

import java.util.Vector;

/** The plain list the bot's code uses. */
public class VectorList extends Vector {
}
