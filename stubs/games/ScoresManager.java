/* Stand-in for the games sign-in and scores service, which can't be had here: sign-in is not available,
 * and scores, achievements and saved game state are kept in memory and logged. */
package games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ScoresManager {
    private static final String TAG = "ScoresManager";

    public interface ScoresListener {
        void onResult(Boolean success);
    }

    private ScoresListener listener;
    private final Map<String, Integer> scores = new HashMap<>();
    private final Map<String, Integer> achievements = new HashMap<>();
    private final Map<String, String> gameStates = new HashMap<>();

    public ScoresManager(Activity activity, String storeType, String appKey, String scoresId,
                         String googlePlayGameId, boolean isTv){
        Log.d(TAG, "scores " + scoresId + ", games " + googlePlayGameId);
    }

    public void setListener(ScoresListener listener){
        this.listener = listener;
    }

    public void onStart(){
    }

    public void onStop(){
    }

    public void signIn(){
        Log.d(TAG, "sign-in not available");
        if(listener != null) listener.onResult(false);
    }

    public boolean isSignedIn(){
        return false;
    }

    public void postScore(String leaderboardId, int score, String tag){
        scores.put(leaderboardId, score);
        Log.d(TAG, "score " + score + " on " + leaderboardId + " (" + tag + ")");
    }

    public void submitScore(String score){
        Log.d(TAG, "score " + score);
    }

    public void showScoreBoard(){
        Log.d(TAG, "no score board to show");
    }

    public void reportAchievement(String achievementName, String displayName, String description){
        achievements.put(achievementName, 1);
        Log.d(TAG, "achievement " + achievementName + ": " + displayName);
    }

    public void incrementAchievement(String achievementName, int amount){
        achievements.merge(achievementName, amount, Integer::sum);
        Log.d(TAG, "achievement " + achievementName + " at " + achievements.get(achievementName));
    }

    public void saveGameState(String state, String name, String newId){
        gameStates.put(name, state);
        Log.d(TAG, "game state " + name + " saved (" + newId + ")");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
    }
}
