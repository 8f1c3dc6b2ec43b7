// Stand-in for the game engine's framework activity, which is not part of this project:
// a plain Activity, so that AppActivity can start without the engine.
package sonar.systems.framework;

import android.app.Activity;

public class SonarFrameworkActivity extends Activity {
}
