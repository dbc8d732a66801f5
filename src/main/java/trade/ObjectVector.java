package trade;

import java.util.Vector;

/** The raw list the bot keeps its objects in. */
public class ObjectVector extends Vector {
}
