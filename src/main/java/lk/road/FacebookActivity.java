/*
 * Declares an activity that inherits all of its behavior from BaseActivity unchanged.
 */
package lk.road;

public class FacebookActivity extends BaseActivity{
}
