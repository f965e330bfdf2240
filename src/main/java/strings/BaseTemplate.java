/*
 * Abstract class with no members of its own; all behavior is inherited.
 */
package strings;

import app.web.support.b_2;

public abstract class BaseTemplate extends b_2 {

}
