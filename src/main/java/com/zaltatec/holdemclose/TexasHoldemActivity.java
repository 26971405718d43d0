/*
 * Runs a two-player Texas Hold'em table and switches between a connect screen and a game screen
 * based on the State field. Button taps become GameMessage objects. In practice mode these go
 * straight into the local TexasHoldemGame. In Bluetooth mode they are only broadcast, and the
 * local game handles only messages that arrive through channelHandler. The game and the
 * BluetoothChannel report back through two Handlers: gameHandler refreshes the views and lets
 * SimpleAi act in practice mode, while channelHandler joins games, buffers messages and tears a
 * game down on disconnect. init must run, from onStart or after Bluetooth is enabled, before any
 * handler, button or updateViews call, because it creates the game, the channel and the view
 * references.
 */
package com.zaltatec.holdemclose;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatec.holdemclose.comm.BluetoothChannel;
import com.zaltatec.holdemclose.comm.BluetoothDeviceListActivity;
import com.zaltatec.holdemclose.poker.GameMessage;
import com.zaltatec.holdemclose.poker.Player;
import com.zaltatec.holdemclose.poker.SimpleAi;
import com.zaltatec.holdemclose.poker.TexasHoldemGame;
import com.zaltatec.holdemclose.view.BoardCardsView;
import com.zaltatec.holdemclose.view.CardUtil;
import com.zaltatec.holdemclose.view.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TexasHoldemActivity extends Activity {
    // Message types sent from the game Handler
    public static final int MESSAGE_UI_UPDATE = 1;
    public static final int MESSAGE_BROADCAST_NEW_HAND = 2;
    public static final int MESSAGE_SYNC_ERROR = 3;
    
    // Message types sent from the channel Handler
    public static final int MESSAGE_RECEIVED_GAME_MESSAGE = 1;
    /**
     * These values overlap the game codes above (1 to 3). That does not clash, because
     * channelHandler is the only reader of these codes and gameHandler the only reader of those.
     */
    public static final int MESSAGE_CHANNEL_CONNECTED = 2;
    public static final int MESSAGE_CHANNEL_DISCONNECTED = 3;
    public static final int MESSAGE_CHANNEL_FAILURE = 4;
    
    // Game states
    private static enum State {
    	/**
    	 * NONE shows the connect screen. PRACTICE feeds actions to the local game against an AI
    	 * opponent. BLUETOOTH sends actions over the channel.
    	 */
    	NONE,
    	PRACTICE,
    	BLUETOOTH
    }
    
    // Preference keys
    private static final String PREFERENCE_PLAYER_NAME = "PLAYER_NAME";
    /**
     * Holds an int theme index, which the change_theme menu item wraps modulo CardUtil.NUM_THEMES.
     */
    private static final String PREFERENCE_CARD_THEME = "CARD_THEME";
    
    // Intent request codes
    private static final int REQUEST_CHANGE_NAME = 1;
    /**
     * Tells results apart in onActivityResult, so each code must differ from the others.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CONNECT_DEVICE = 3;
    private static final int REQUEST_RAISE_AMOUNT = 4;
    
    // Logcat identifier
    private static final String LOG_TAG = TexasHoldemActivity.class.getSimpleName();
    
    /**
     * Stays null until init runs; onStart uses that null to decide whether init still has to run.
     */
    private TexasHoldemGame game;
    private BluetoothAdapter btAdapter;
    private BluetoothChannel channel;
    private SharedPreferences preferences;
    private String playerName;
    /**
     * A fresh random id is made for each activity instance and is never stored, so a recreated
     * activity takes part as a new player. It marks this device's player in every GameMessage it
     * sends and picks which PlayerView is the local one.
     */
    private UUID playerUid;
    private State state;
    /**
     * Non-null only while the join dialog is open during a practice game. It buffers messages
     * received in that window so they can be replayed after joining; when null, messages received
     * outside a Bluetooth game are dropped.
     */
    private List<GameMessage> missedMessages;
    
    // Views
    private View connectView;
    private TextView welcomeView;
    private View buttonsView;
    private TextView connectingView;
    private View gameView;
    private BoardCardsView boardView;
    private LinearLayout playersView;
    /**
     * Kept in the same order as game.getPlayers() and rebuilt whenever the two sizes differ.
     */
    private List<PlayerView> playerViews;
    private TextView waitView;
    private Button continueButton;
    private Button foldButton;
    private Button callButton;
    private Button raiseButton;
    
    // Option menu
    private Menu mMenu;
    
    // The handler that receives game messages
    private final Handler gameHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Only the host relays a new hand over the channel. The player count travels in
				// the amount field, and the String in msg.obj is passed through unchanged as the
				// payload.
				case MESSAGE_BROADCAST_NEW_HAND:
					// The host has dealt a new hand.
					if (state == State.BLUETOOTH && channel.isHost()) {
						GameMessage gameMessage = new GameMessage(
								playerUid,
								GameMessage.Type.NEW_HAND,
								GameMessage.ActionType.NONE,
								game.getPlayers().size(),
								(String)msg.obj);
						channel.broadcast(gameMessage.serialize());
					}
					break;
				// In practice mode each refresh gives the AI one chance to act. If handling its
				// message posts another update, this case runs again, so the AI keeps acting until
				// the human is the current actor.
				case MESSAGE_UI_UPDATE:
					updateViews();
					if (state == State.PRACTICE) {
						simulateAction();
					}
					break;
			}
		}
    	
    };
    
    // The handler that receives channel messages
    private final Handler channelHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// A connection on the connect screen joins at once. During practice the user is
				// asked first, and incoming messages are buffered meanwhile. During a Bluetooth
				// game nothing happens.
				case MESSAGE_CHANNEL_CONNECTED:
					if (state == State.NONE) {
						joinBluetoothGame();
					} else if (state == State.PRACTICE) {
						missedMessages = new ArrayList<GameMessage>();
						new AlertDialog.Builder(new ContextThemeWrapper(
								TexasHoldemActivity.this, R.style.DialogTheme))
							.setTitle(R.string.join_bluetooth_game_question)
							.setMessage(R.string.join_bluetooth_game_description)
							.setPositiveButton(R.string.join,
								new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog,
	    									int which) {
	    								// The connection is checked again because it may have
	    								// dropped while the dialog was open. The practice game is
	    								// dropped, the state is reset, and only after
	    								// joinBluetoothGame are the buffered messages replayed in
	    								// arrival order, so the game sees them after our own
	    								// PLAYER_JOINING.
	    								if (channel.getState() == BluetoothChannel.State.CONNECTED) {
	    									game.disconnect();
		    								setState(State.NONE);
		    								joinBluetoothGame();
		    								for (GameMessage gameMessage : missedMessages) {
		    									game.handleGameMessage(gameMessage);
		    								}
	    								}
	    								// The buffer is cleared whichever way the dialog ends, so
	    								// later messages outside a Bluetooth game are discarded.
	    								missedMessages = null;
	    							}
								})
							.setNegativeButton(R.string.decline,
								new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog,
	    									int which) {
	    								// Declining calls channel.start() and leaves the practice
	    								// game as it was; cancelling the dialog does the same.
	    								channel.start();
	    								missedMessages = null;
	    							}
								})
							.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										channel.start();
	    								missedMessages = null;
									}
								})
							.show();
					}
					break;
				// Only a Bluetooth game is torn down; a practice game keeps running when a remote
				// device drops.
				case MESSAGE_CHANNEL_DISCONNECTED:
					// The remote connection has gone away
					if (state == State.BLUETOOTH) {
						disconnectGame();
					}
					break;
				case MESSAGE_RECEIVED_GAME_MESSAGE:
					// Every incoming message is deserialized, but it is used only in a Bluetooth
					// game or while the join dialog is buffering.
					GameMessage gameMessage = GameMessage.deserialize(
							(String)msg.obj);
	                if (state == State.BLUETOOTH) {
	                	game.handleGameMessage(gameMessage);
	                } else if (missedMessages != null) {
	                	missedMessages.add(gameMessage);
	                }
	                break;
				case MESSAGE_CHANNEL_FAILURE:
					// arg1 carries a string resource id for the toast. The refresh that follows
					// lets the connect screen redraw its buttons and connecting indicator from the
					// channel's current state.
					int messageId = msg.arg1;
					String text = getString(messageId);
					Toast.makeText(getApplicationContext(), text,
							Toast.LENGTH_SHORT).show();
					updateViews();
					break;
			}
		}
    };
	
    /**
     * Sets the current game state.
     */
    private void setState(State newState) {
    	this.state = newState;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Fixing portrait means rotation does not recreate the activity, which would otherwise
    	// discard the game, channel and uid held in fields.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_texas_holdem);
        
        // Get the Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Get the preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Set up a player uid for this client
        playerUid = UUID.randomUUID();
        
        // Get the player name from preferences
        playerName = getName();
        
        // Set the initial state
        setState(State.NONE);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// If Bluetooth is not on, request that it be enabled; a device without Bluetooth can
    	// still practise
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Intent enableIntent = new Intent(
            		BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        // Otherwise, setup the rest of the activity
        else if (game == null) {
            init();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        
    	// Start the BT channel if it's not started
		if (channel != null
				&& channel.getState() == BluetoothChannel.State.NONE) {
    		channel.start();
    	}
    }
    
    /** Called when the game is started up */
    private void init() {
    	// Initialize the game
    	game = new TexasHoldemGame(gameHandler);
    	
    	// Initialize the channel
    	channel = new BluetoothChannel(channelHandler);
        
        // Find all the views
    	connectView = findViewById(R.id.connect_view);
    	gameView = findViewById(R.id.game_view);
    	welcomeView = findViewById(R.id.welcome_view);
    	buttonsView = findViewById(R.id.buttons_view);
    	connectingView = findViewById(R.id.connecting_view);
    	boardView = findViewById(R.id.board_view);
    	boardView.setGame(game);
    	playerViews = new ArrayList<PlayerView>();
    	playersView = findViewById(R.id.players_view);
    	waitView = findViewById(R.id.wait_view);
    	continueButton = findViewById(R.id.continue_button);
    	foldButton = findViewById(R.id.fold_button);
    	callButton = findViewById(R.id.call_button);
    	raiseButton = findViewById(R.id.raise_button);
    	
    	// Set up listeners
    	welcomeView.setOnClickListener(
    		new View.OnClickListener() {
				public void onClick(View view) {
					changeName();
				}
    	});
    	
    	// Set the initial theme
        int themeId = preferences.getInt(PREFERENCE_CARD_THEME, 0);
        CardUtil.setTheme(themeId);
    	
    	// Update the views
    	updateViews();
    }
    
    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (channel != null) {
	        // Tell the remote player we're leaving
	        GameMessage gameMessage = new GameMessage(
	        		playerUid,
	        		GameMessage.Type.PLAYER_LEAVING,
	        		GameMessage.ActionType.NONE,
					0,
					"");
			channel.broadcast(gameMessage.serialize());
			
	        // Stop the channel
			channel.stop();
        }
    }
    
    /** Called when practice is clicked */
    public void practiceClicked(View view) {
    	// A practice game can only begin from the connect screen.
    	if (state == State.NONE) {
    		startPracticeGame();
    	}
    }
    
    /** Called when connect is clicked */
    public void connectClicked(View view) {
    	Intent serverIntent = new Intent(this, BluetoothDeviceListActivity.class);
    	startActivityForResult(serverIntent,
    			REQUEST_CONNECT_DEVICE);
    }
    
    /** Called when continue is clicked */
    public void continueClicked(View view) {
    	// A new hand is requested only after the current one is done; the request takes the same
    	// route as any other action.
    	if (game.getState() == TexasHoldemGame.State.HAND_DONE) {
	    	GameMessage gameMessage = new GameMessage(
	    			playerUid,
	    			GameMessage.Type.REQUEST_NEW_HAND,
	    			GameMessage.ActionType.NONE,
					0,
					"");
	    	takeAction(gameMessage);
    	}
    }
    
    /** Called when fold is clicked */
    public void foldClicked(View view) {
    	Player currentActor = game.getCurrentActor();
    	// The uid check ignores taps made while the other player is to act.
    	if (currentActor != null && currentActor.getUid().equals(playerUid)) {
	    	GameMessage gameMessage = new GameMessage(
	    			currentActor.getUid(),
	    			GameMessage.Type.PLAYER_ACTION,
	    			GameMessage.ActionType.FOLD,
					0,
					"");
	    	takeAction(gameMessage);
    	} else {
    		Log.e(LOG_TAG, "Tried to fold while it's not our turn!");
    	}
    }
    
    /** Called when call is clicked */
    public void callClicked(View view) {
    	Player currentActor = game.getCurrentActor();
    	if (currentActor != null && currentActor.getUid().equals(playerUid)) {
    		// The call is capped at what the player can bet. For example, 50 to call with a max
    		// bet of 30 sends BET 30.
    		int betAmount = Math.min(game.getToCallAmount(), currentActor.getMaxBet());
    		GameMessage gameMessage = new GameMessage(
	    			currentActor.getUid(),
	    			GameMessage.Type.PLAYER_ACTION,
	    			GameMessage.ActionType.BET,
	    			betAmount,
					"");
	    	takeAction(gameMessage);
    	} else {
    		Log.e(LOG_TAG, "Tried to call while it's not our turn!");
    	}
    }
    
    /** Called when raise is clicked */
    public void raiseClicked(View view) {
    	Player currentActor = game.getCurrentActor();
    	if (currentActor != null && currentActor.getUid().equals(playerUid)) {
	    	// If the most the player can bet does not exceed the minimum raise, there is nothing
	    	// to choose, so everything is bet at once. For example, a minimum raise of 40 and a
	    	// max bet of 35 sends BET 35; otherwise RaiseActivity is opened with the range and the
	    	// pot contribution.
	    	if (currentActor.getMaxBet() <= game.getToRaiseAmount()) {
	    		GameMessage gameMessage = new GameMessage(
		    			currentActor.getUid(),
		    			GameMessage.Type.PLAYER_ACTION,
		    			GameMessage.ActionType.BET,
		    			currentActor.getMaxBet(),
						"");
		    	takeAction(gameMessage);
	    	} else {
    			Intent intent = new Intent(this, RaiseActivity.class);
    			intent.putExtra(RaiseActivity.EXTRA_RAISE_MIN,
    					game.getToRaiseAmount());
    			intent.putExtra(RaiseActivity.EXTRA_RAISE_MAX,
    					currentActor.getMaxBet());
    			intent.putExtra(RaiseActivity.EXTRA_POT_CONTRIBUTION,
    					currentActor.getPotContribution());
    			startActivityForResult(intent, REQUEST_RAISE_AMOUNT);
	    	}
    	} else {
    		Log.e(LOG_TAG, "Tried to raise while it's not our turn!");
    	}
    }
    
    private void takeAction(GameMessage gameMessage) {
    	// In Bluetooth mode the action is only broadcast and the local game is not touched here.
    	// In NONE the action is dropped.
    	if (state == State.BLUETOOTH) {
	    	// Tell the remote player we took an action
			channel.broadcast(gameMessage.serialize());
    	} else if (state == State.PRACTICE) {
    		// Have the game handle the action
    		game.handleGameMessage(gameMessage);
    	}
    }
    
    /** Update the text of the view */
    private void updateViews() {
    	// Everything below reads game and channel, so this requires init to have run.
    	if (state != State.NONE) {
    		connectView.setVisibility(View.GONE);
    		gameView.setVisibility(View.VISIBLE);
    		setTitle(getString(
    				state == State.BLUETOOTH
    					? R.string.bluetooth_pot_x
    					: R.string.practice_pot_x,
    				game.getPotSize()));
    		
    		boardView.postInvalidate();
    		
    		// The views are rebuilt when the player count changes, for example from 1 to 2 when
    		// the opponent joins.
    		if (playerViews.size() != game.getPlayers().size()) {
    			createPlayerViews();
    		}
    		for (int i = 0; i < playerViews.size(); i++) {
    			playerViews.get(i).postInvalidate();
    		}
    		
    		waitView.setText(getWaitDescription());
    		
    		// Every action control is hidden first, and the branches below then show only the ones
    		// that apply.
    		waitView.setVisibility(View.VISIBLE);
    		continueButton.setVisibility(View.GONE);
    		foldButton.setVisibility(View.GONE);
    		callButton.setVisibility(View.GONE);
        	raiseButton.setVisibility(View.GONE);
    		
    		Player player = game.getPlayer(playerUid);
    		
        	// player is dereferenced here before the null check in the next branch, so this
        	// player must already be in the game whenever a hand is done.
        	if (game.getState() == TexasHoldemGame.State.HAND_DONE
        			&& !game.isGameOver()
    				&& !player.isReady()) {
        		waitView.setVisibility(View.GONE);
        		continueButton.setVisibility(View.VISIBLE);
        	} else if (player != null
        			&& game.getCurrentActor() != null
        			&& player.getUid().equals(game.getCurrentActor().getUid())) {
        		waitView.setVisibility(View.GONE);
        		// When facing a bet, fold is offered only if chips remain. Its label shows the
        		// total bet as a negative, the amount folding gives up; a total bet of 20 shows
        		// -20.
        		if (player.getBet() < game.getToCallAmount()) {
        			if (player.getChips() > 0) {
		        		foldButton.setText(getString(
		        				R.string.fold_x, -player.getTotalBet()));
		        		foldButton.setVisibility(View.VISIBLE);
        			}
        			
        			// The call label shows the player's pot contribution after calling. For
        			// example, 30 to call plus 70 already in shows 100; when the max bet cannot
        			// cover the call, it shows max bet plus contribution instead.
        			if (player.getMaxBet() > game.getToCallAmount()) {
        				callButton.setText(getString(
        						R.string.call_x,
        						game.getToCallAmount()
        							+ player.getPotContribution()));
        			} else {
        				callButton.setText(getString(
        						R.string.call_x,
        						player.getMaxBet()
        							+ player.getPotContribution()));
        			}
	        		callButton.setVisibility(View.VISIBLE);
        		} else {
        			// With nothing to call, the same button acts as check and shows the total bet.
        			callButton.setText(getString(
        					R.string.check_x, player.getTotalBet()));
	        		callButton.setVisibility(View.VISIBLE);
        		}
        		
        		// Raise is offered only if the player can bet more than the call amount. A plain
        		// Raise label opens the chooser, while a label with an amount means the all-in bet
        		// that raiseClicked sends directly.
        		if (player.getMaxBet() > game.getToCallAmount()) {
        			if (player.getMaxBet() > game.getToRaiseAmount()) {
	        			raiseButton.setText(getString(R.string.raise));
        			} else {
	        			raiseButton.setText(getString(
	        					R.string.raise_x,
	        					player.getMaxBet()
	        						+ player.getPotContribution()));
        			}
	        		raiseButton.setVisibility(View.VISIBLE);
        		}
        	}
    	} else {
    		// The connect screen swaps its buttons for a connecting indicator while the channel is
    		// connecting.
    		connectView.setVisibility(View.VISIBLE);
    		gameView.setVisibility(View.GONE);
    		setTitle(getString(R.string.app_name));
    		welcomeView.setText(Html.fromHtml(
    				getString(R.string.welcome_player_name, playerName)));
    		
    		if (channel.getState() == BluetoothChannel.State.CONNECTING) {
    			buttonsView.setVisibility(View.INVISIBLE);
    			connectingView.setVisibility(View.VISIBLE);
    		} else {
    			buttonsView.setVisibility(View.VISIBLE);
    			connectingView.setVisibility(View.INVISIBLE);
    		}
    	}
    }
 
    /**
     * Checks run in priority order: not started, game over, hand done, then waiting on an actor.
     * If none applies, an empty string is returned.
     */
    private String getWaitDescription() {
    	Player player = game.getPlayer(playerUid);

    	String waitText = "";
    	
    	if (!game.isStarted()) {
			if (channel.isHost()) {
				waitText = getString(R.string.waiting_for_player_to_join);
			} else {
				waitText = getString(R.string.waiting_for_new_hand);
			}
		} else if (game.isGameOver()) {
			// Winner and local player are compared by reference. The Player objects themselves are
			// passed as format arguments to the string resources.
			if (game.getGameWinner() == player) {
				waitText = getString(R.string.you_take_it_all);
			} else {
				waitText = getString(
						R.string.x_takes_it_all,
						game.getGameWinner());
			}
		} else if (game.getState() == TexasHoldemGame.State.HAND_DONE) {
			waitText = getString(R.string.waiting_for_new_hand);
		} else if (game.getCurrentActor() != null) {
			waitText = getString(
					R.string.waiting_for_action_from_x, game.getCurrentActor());
		}
    	
    	return waitText;
    }
    
    /**
     * Each view gets height 0 and weight 1, so the players split the space equally. The second
     * setPlayerUid argument marks the local player's view.
     */
    private void createPlayerViews() {
    	List<Player> players = game.getPlayers();
    	playersView.removeAllViews();
    	playerViews.clear();
    	for (int i = 0; i < players.size(); i++) {
    		PlayerView playerView = new PlayerView(this, null);
    		playerView.setGame(game);
    		playerView.setPlayerUid(
    				players.get(i).getUid(),
    				playerUid.equals(players.get(i).getUid()));
    		playersView.addView(
    				playerView,
    				new LinearLayout.LayoutParams(
    						LinearLayout.LayoutParams.MATCH_PARENT,
    						0,
    						1));
    		playerViews.add(playerView);
    	}
    }
    
    /**
     * The game is disconnected before the channel restarts and the state resets. The views and
     * menu are then rebuilt from the game's remaining player list.
     */
    private void disconnectGame() {
    	game.disconnect();
    	channel.start();
    	setState(State.NONE);
    	createPlayerViews();
    	updateViews();
    	updateMenuItems();
    }
    
    // Start the practice game
    private void startPracticeGame() {
    	// The practice game is connected as host. The human joins first, then an opponent with a
    	// random uid; that opponent is the only non-local player, so simulateAction drives it.
    	game.connect(true);
    	setState(State.PRACTICE);
    	
    	// Send the player's information
        GameMessage playerJoining = new GameMessage(
        		playerUid,
        		GameMessage.Type.PLAYER_JOINING,
        		GameMessage.ActionType.NONE,
    			0,
				playerName);
        game.handleGameMessage(playerJoining);
        
    	// Send the opponent's information
        GameMessage opponentJoining = new GameMessage(
        		UUID.randomUUID(),
        		GameMessage.Type.PLAYER_JOINING,
        		GameMessage.ActionType.NONE,
    			0,
				getString(R.string.opponent_name));
        game.handleGameMessage(opponentJoining);
        
        updateViews();
        updateMenuItems();
    }
    
	// Start the game over bluetooth
    private void joinBluetoothGame() {
    	// Whether this side is host comes from the channel, which decides it when the connection
    	// forms.
    	game.connect(channel.isHost());
    	setState(State.BLUETOOTH);
    	
    	// Inform the other player of our name
        GameMessage gameMessage = new GameMessage(
        		playerUid,
        		GameMessage.Type.PLAYER_JOINING,
        		GameMessage.ActionType.NONE,
    			0,
				playerName);
		channel.broadcast(gameMessage.serialize());
		
    	// Update the UI
    	updateViews();
    	updateMenuItems();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CHANGE_NAME:
            if (resultCode == Activity.RESULT_OK) {
	        	// A null or empty result is ignored. The name is re-read through getName, so any
	        	// commas in it are removed.
	        	String newName = data.getExtras().getString(
	        			ChangeNameActivity.EXTRA_NEW_NAME);
	        	if (newName != null && newName.length() != 0) {
		    		preferences.edit()
		    			.putString(PREFERENCE_PLAYER_NAME, newName)
		    			.commit();
		    		playerName = getName();
		    		updateViews();
	        	}
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Setup the activity
                init();
            } else {
                // User did not enable Bluetooth or an error occured
                Toast.makeText(this, getString(R.string.bluetooth_not_enabled),
                		Toast.LENGTH_SHORT).show();
                // If the user refuses Bluetooth, the activity closes, so init never runs on that
                // path.
                finish();
            }
            break;
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                
                // Attempt to connect to the device
                channel.connect(btAdapter.getRemoteDevice(address));
                // The refresh shows the connecting indicator once channel.connect has started.
                updateViews();
            }
            break;
        case REQUEST_RAISE_AMOUNT:
        	if (resultCode == Activity.RESULT_OK) {
        		int amount = data.getExtras().getInt(
        				RaiseActivity.EXTRA_RAISE_AMOUNT);
        		// The bet is sent as the current actor, read at result time, rather than as
        		// playerUid.
        		GameMessage gameMessage = new GameMessage(
	            		game.getCurrentActor().getUid(),
	            		GameMessage.Type.PLAYER_ACTION,
	            		GameMessage.ActionType.BET,
	        			amount,
						"");
    			takeAction(gameMessage);
        	}
            break;
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        // The menu is kept so updateMenuItems can change item visibility later when the state
        // changes.
        mMenu = menu;
        updateMenuItems();
        return true;
    }
    
    private void updateMenuItems() {
    	if (mMenu != null) {
    		// Renaming is offered only on the connect screen, and changing the theme only during a
    		// game.
    		boolean connected = state != State.NONE;
    		mMenu.findItem(R.id.change_name).setVisible(!connected);
    		mMenu.findItem(R.id.change_theme).setVisible(connected);
    	}
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.hand_ranks:
            Intent handRanksIntent = new Intent(this, HandRanksActivity.class);
            startActivity(handRanksIntent);
            return true;
        case R.id.change_name:
        	changeName();
            return true;
        case R.id.change_theme:
        	int themeId = preferences.getInt(PREFERENCE_CARD_THEME, 0);
        	// Themes cycle in order; with NUM_THEMES of 3, theme 2 wraps to 0.
        	themeId = (themeId + 1) % CardUtil.NUM_THEMES;
        	preferences.edit().putInt(PREFERENCE_CARD_THEME, themeId).commit();
            CardUtil.setTheme(themeId);
        	updateViews();
            return true;
        case R.id.make_discoverable:
            // Ensure this device is discoverable by others
            if (btAdapter != null && btAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                // Asks for 300 seconds of discoverability, and only when the device is not already
                // discoverable.
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                startActivity(discoverableIntent);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns the player's name. If custom name has been selected, this is that
     * name; otherwise, tries to use the device's Bluetooth name; if that's 
     * empty, uses the default player name.
     * @return The player's name
     */
	private String getName() {
		// The saved name is tried first, then the adapter's name, then the default string. Commas
		// are stripped from the first two sources, and an empty result moves to the next source.
		String name = preferences.getString(PREFERENCE_PLAYER_NAME, "")
				.replaceAll(",", "");
		if (name.length() == 0) {
			if (btAdapter != null && btAdapter.getName() != null) {
				name = btAdapter.getName().replaceAll(",", "");
			}
			if (name.length() == 0) {
				name = getString(R.string.default_player_name);
			}
		}
		return name;
	}

	private void changeName() {
		Intent intent = new Intent(this, ChangeNameActivity.class);
		intent.putExtra(ChangeNameActivity.EXTRA_NAME, playerName);
		startActivityForResult(intent, REQUEST_CHANGE_NAME);
	}
	
	/**
	 * The AI acts only when the current actor is not the local player. Once a hand is done, every
	 * other player is marked ready, so only the human has to press Continue.
	 */
	private void simulateAction() {
		Player currentActor = game.getCurrentActor();
		if (currentActor != null && !currentActor.getUid().equals(playerUid)) {
			GameMessage gameMessage = SimpleAi.simulateAction(game);
			game.handleGameMessage(gameMessage);
		}
    	if (game.getState() == TexasHoldemGame.State.HAND_DONE) {
    		for (Player player : game.getPlayers()) {
    			if (!player.getUid().equals(playerUid)) {
    				player.setIsReady(true);
    			}
    		}
    	}
	}
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// In practice mode, back leaves at once. In a Bluetooth game it leaves without asking when
		// the game has not started, is over, or the local player is broke; otherwise it asks
		// first, and Stay simply dismisses the dialog. On the connect screen the default handling
		// applies.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !event.isCanceled()) {
			if (state == State.PRACTICE) {
				disconnectGame();
				return true;
			} else if (state == State.BLUETOOTH) {
				if (!game.isStarted()
						|| game.isGameOver()
						|| game.getPlayer(playerUid).isBroke()) {
					disconnectGame();
					return true;
				}
				
				// If in bluetooth game, confirm before leaving
				new AlertDialog.Builder(
						new ContextThemeWrapper(this, R.style.DialogTheme))
					.setTitle(R.string.leave_bluetooth_game_question)
					.setMessage(R.string.leave_bluetooth_game_description)
					.setPositiveButton(R.string.leave,
	    					new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog,
	    								int which) {
	    							disconnectGame();
	    						}
	    					})
	    				.setNegativeButton(R.string.stay, null)
	    				.show();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
    }
}
