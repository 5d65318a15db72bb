import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	final static byte SHAPE_DATA[][] = {

		{ 0, 1, 127, 1 },
		{ 0, 1, 0, 1 },
		{ 1, 1, 127, 0 },
		{ 1, 1, 127, 0 },
		{ 1, 1, 127, 0 },
		{ 0, 1, 1, 0 },
		{ 1, 0, 1, 1 },
		{ 2, 1, 0, 1 }
		
	};
	
	final static int costTable[] = {
		
		70, 80, 90
		
	};
	
	final static int bonusValues[] = {
		
		5, 10, 20
		
	};
	
	final static int LEVEL_SCORES[] = { 0, 500, 1000, 3000, 12000, 60000, 230000 };
	
	final static int levelCosts[] = { 50, 150, 450, 1350, 4050, 12150, 36450 };
	
	final static byte CELL_TYPES[] = { 6, 2, 6, 6, 2, 0, 4, 4, 0, 1, 3, 1, 5, 5, 4, 2, 6,	6, 1, 3, 3, 3, 6, 0, 5, 4,	0, 0 };
	
	final static int BONUS_THRESHOLDS[] = { 500, 700, 1000, 20000, 300000 };
	
	static int selectedIndex = -1;
	
	static int dirtyFlags = 0;
	
	static int actionRequest;
	
	static int maxLevel;
	
	static byte stage;
	
	static int cellPositions[];
	
	static int bestScores[];
	
	/** Localized string table */
	static String labelTable[][];
	
	static int cursor;	
	
	/** Random number generator */
	static Random random;
	
	static int tickCount;
	
	static int viewX;
	
	static int viewY;
	
	static int keyState;
	
	static int keyRepeat;
	
	static Widget currentWidget;
	
	private static boolean autoPlay = false;
	
	// === Save system ===
	
	/** Save data buffer */
	private static byte backupData[];
	
	private static Image activeHud;
	
	private static boolean canRestart;
	
	private static String statusText;
	
	private static byte hasHelpText;
	
	private static long timestamp;	

	
	// === Card structures ===

	/** All tile objects */
	private static Piece allNodes[];
	
	static Piece dealerCard;
	
	static byte moveBuffer[];
	
	static Slot columns[];
	
	private static Slot activeSlot;

	// === Player data ===

	/** Player states */
	static Player2 players[];
	
	private static Player2 activePlayer;
	
	/** Current player index */
	private static byte activeIndex;
	
	private static Piece heads[];
	
	private static int moveCounter;
	
	private static int activeMask;
	
	private static int pendingCount;
	
	private static int leftLimit;
	
	private static int slotY;
	
	private static byte lastPlayerCount;
	
	private static byte drawCount;
	
	private static byte inputMode;
	
	private static byte dialogStep;
	
	private static byte forcedIndex;
	
	private static byte failCount;
	
	private static int[] slotStats;
	
	private static int[] displayedScores;
	
	private static int[][] gridCounts;	
	
	private static int[] playerOrder;
	
	private static Piece lastSelected;	

	
	// === Input state ===
	
	private static Piece cursorNode;
	private static boolean noCursor; 
	private static boolean hasBonus;
	
	private static int randomDelay;

	private static byte humanSide;
	
	static byte mode;

	static byte difficultyLevel; 
	static byte playerCount;  
	static byte playerCount2;  	

	static int countdown; 
	
	private static int animX2;
	
	private static int animY2;
	
	private static Piece draggedPiece;
	
	private static int camWidth;
	
	private static int camHeight;
	
	private static int minY;
	
	private static int maxY;
	
	private static int offsetX;
	
	private static int offsetY;
	
	private static int dragX;
	
	private static int dragY;

	private static Image background2;
	
	/** Background image */
	private static Image backgroundImage;
	
	private static TextRenderer firstPanel;
	
	private static TextRenderer iconFont;
	
	private static TextRenderer fontSheet;
	
	private static TextRenderer fourthPanel;
	
	private static TextRenderer[] fonts;
	
	private static Widget[] menus;
	
	private static Widget actionMenu;
	
	private static Widget cursorSprite;
	
	private static Widget cellViews[];
	
	private static Widget pointerView;
	
	private static Widget toolbar;
	
	private static int nodeY;
	
	private static byte overlayState;
	
	private static byte panelSlot;
	
	private static TextRenderer bodyRenderer;
	
	/** Creates core game objects */
	private static void initBuffers() {
		
		// players and fonts must already hold at least playerCount2 entries.
		moveBuffer = new byte[ playerCount ];
		
		slotStats = new int[ 3 ];
		
		gridCounts = new int[ playerCount ][ 4 ];
		
		displayedScores = new int[ playerCount2 ];
		
		playerOrder = new int[ playerCount2 ];
		
		heads = new Piece[ playerCount2 ];
		
		// -1 means no starting player is forced.
		forcedIndex = -1;
		
		menus = new Widget[ playerCount2 ];
		
		for ( int i = 0; i < playerCount2; ++i ) {
			
			menus[i] = new Widget( fonts[i] );
			players[i].bonusValues = 0;
			players[i].score  = 0;
			
		}
		
		actionMenu  = new Widget( iconFont );
		cursorSprite = new Widget( firstPanel );
		
		cellViews = new Widget[ playerCount ];
		
		for( int i = 0; i < playerCount; ++i ) {
			
			cellViews[i] = new Widget( iconFont );
			
		}
		
        pointerView = new Widget( iconFont );
		toolbar = new Widget( iconFont );

		
		pointerView.setImage( 2, true );
		toolbar.setImage( 3, true );
	}
	
	// === Level initialization ===
	
	private static void startLevel() {
	
		// Requires heads and players to be allocated, since clearRound writes to both.
		clearRound();
		
		columns = new Slot[ playerCount ];
		
		for ( int i = 0; i < playerCount; ++i ) {
			
			columns[ i ] = new Slot();
			moveBuffer[ i ] = -1;
			
		}
		
		activeSlot = new Slot();
		
		for ( int i = 0; i < playerCount2; ++i ) {
			
			players[ i ].slots  = new Slot();
			players[i].score  = 0;
			displayedScores[ i ] = players[ i ].bonusValues;
			
		}
		// The piece count follows (d+1)(d+2)/2: d = 6 gives 7·8/2 = 28, d = 9 gives 55, and d = 12
		// gives 91. allNodes must hold at least that many pieces.
		int cardCount = 28;
		
		if ( difficultyLevel == 9 ) {
			cardCount = 55;
		}
		
		if ( difficultyLevel == 12 ) {
			cardCount = 91;
		}
		camHeight = 64;
		camWidth = 64;
		maxY = 55;
		minY = 55;
		dragY = 0;
		offsetY = 0;
		dragX = 0;
		offsetX = 0;
		 moveCounter = 30;
		canRestart = true;
		noCursor = false; 
		 failCount = 0;
		activeMask = 0;
		pendingCount = 0;
		randomDelay = randomRange( 200, 500 );
		humanSide = -1;
		
		setMenuIds( 0, 5006 );
		
		playSong( 15 );
		
		arrangeHand( 0 );
		
		dirtyFlags |= 0x200;
		
		selectMenu( ( byte ) 15 );
		
		if ( showHint( 4 ) )
		{
			showPanel( ( byte ) 24 );
		}
		
		// Check for saved game state
		if ( hasHelpText == 0 && backupData != null ) {
			
			// The save layout is read in this fixed order and must match the writer byte for byte.
			// It holds five header bytes, then for each player a score short, a bonus short and a
			// piece list, then the pile list, then one start-piece id, then each column's count
			// and ids.
			int ptr = 0;
			
			activeIndex = backupData[ ptr++ ];
			lastPlayerCount   = backupData[ ptr++ ];
			drawCount   = backupData[ ptr++ ];
			inputMode = backupData[ ptr++ ];
			// Only the value 1 restores the flag as true.
			hasBonus = backupData[ ptr++ ] == 1 ? true : false;			
			
			for ( int i = 0; i < playerCount2; ++i ) {
				
				players[ i ].score = readShort2( backupData, ptr );
				ptr += 2;
				players[ i ].bonusValues = readShort2( backupData, ptr );
				ptr += 2;
				
				displayedScores[ i ] = players[ i ].bonusValues;
				
				ptr  = readList( backupData, ptr, players[ i ].slots );
			}
			ptr = readList( backupData, ptr, activeSlot );
			
			// The layout is applied before any saved piece is placed.
			applyLayout( difficultyLevel, inputMode );
			
			byte id =  backupData[ ptr++ ];
			
			// A negative id means no start piece was saved.
			if ( id >= 0 ) {
				
				Piece node =  allNodes[ id ];
				
				computeTarget( -1, slotStats, null );
				
				applyMove( node, -1, moveBuffer, slotStats );
				
				placeAndTrack( node, -1 );  
				
			}
			
			for ( int i = 0; i < playerCount; ++i ) {
				
				int count =  backupData[ ptr++ ];
				
				for ( int k = 0; k < count; ++k ) {
					
                                        Piece node;
					// Ids are signed bytes, so only indexes 0 to 127 can be stored. A flags byte
					// follows an id only when the piece is a corner node, so skipping that check
					// would shift every later read.
					if ( isCornerNode( node = allNodes[  backupData[ ptr++ ] ] ) ) {
						
						node.flags  = backupData[ ptr++ ];
					}
					computeTarget( i, slotStats, node );
					
					applyMove( node, i, moveBuffer, slotStats );
					
					placeAndTrack( node, i );
					
				}
				
			}
			
			// Dropping the buffer makes the restore happen once; the next level deals fresh.
			backupData = null;
			
			heads[ 0 ] = players[ 0 ].slots.head;
			
			activePlayer = players[ activeIndex ];
			
			arrangeHand( 0 );
			
			cursorNode = heads[ 0 ];
			
			showPanel( ( byte ) 1 );
			
			// A restored game gets 1 here where a new deal gets 30.
			moveCounter = 1;
			
			return;
		}      
		  
		getPrice( difficultyLevel, ( byte ) -1 );
		
		// Shuffle cards
		int order[] = new int[ cardCount ];
		
		for ( int i = 0; i < cardCount; ++i ) {
			
			order[ i ] = i;
			
		}
		
		// Each pass swaps position i with a random position anywhere in the deck. Only swaps are
		// done, so every index from 0 to cardCount - 1 still appears exactly once in order.
		for ( int i = 0; i < cardCount; ++i ) {
                        int src = i;
			int dst = randomRange( 0, cardCount - 1 );
			
			int temp     = order[ src ];
			order[ src ] = order[ dst ];
			order[dst] = temp;
		}
		
		// Fill the pile
		for ( int i = 0; i < cardCount; ++i ) {
			
			activeSlot.insert( allNodes[ order[ i ] ], 0 );
		}
		
		lastPlayerCount = 0;
		
		drawCount = 0;
		
		// These modes open with the panel; the others go straight to the intro.
		if ( SHAPE_DATA[mode][0] == 1 && forcedIndex == -1 ) {
			
			animX2 = 57;
		
			animY2 = 66;
			
			dialogStep = 0;
			
			arrangeHand( 0 );
			
			showPanel( ( byte ) 18 );
			
		} else {
			
			showIntro();
			
		}
		
	}
	
	/** Selects the active player and shows talk */
	private static void planRound() {
		
		int k = 42 + mode;
		int m = 34 + mode;
		
		if ( forcedIndex < 0 )
		{
			if ( SHAPE_DATA[ mode ][0] == 0 ) {
				
				Piece first  = null;
				
				activeIndex  = -1;
				
				for ( byte i = 0; i < playerCount2; ++i ) {
					
					Piece node = players[ i ].findReadyPiece();
					
					// The null check on first short-circuits before first.valueA is read. Because
					// the comparison is strict, ties go to the lower index.
					if ( ( first == null && node != null )
						||( node != null && node.valueA > first.valueA) ) {
						
						first = node;
						
						activeIndex = i;
						
					}
					
				}
				
				// Assumes the pile contains a piece with equal values. That piece is swapped with
				// player 1's head card, and player 1 starts.
				if (  first == null ) {
					
					// No card satisfies
					Piece node = activeSlot.head;
					while ( node.valueA != node.valueB ) {
						
						node  = node.next;
						
					}
					
					activeSlot.remove( node );
					Piece card =  players[ 1 ].slots.head;
					
					players[ 1 ].slots.remove( card );
					
					players[ 1 ].slots.insert( node, 1 );
					
					activeSlot.insert( card, 0 );
					
					activeIndex = 1;
					
				}
				
			} else if ( SHAPE_DATA[mode][0] == 1 ) {
				
				// Assumes the pile holds at least playerCount2 pieces. Player i is judged by the
				// i-th piece from the head. The higher sum wins; on equal sums the larger single
				// value wins, so (6,2) beats (5,3). Full ties keep the earlier player.
				Piece cursor = activeSlot.head;
				
				int  max  = -1;
				
				int  min  = -1;
				
				for ( byte i = 0; i < playerCount2; ++i ) {
					
					int num = cursor.valueA + cursor.valueB;
					
					if ( num > max ) {
						
						max = num;
						
						min =  Math.max( cursor.valueA, cursor.valueB );
						
						activeIndex = i;
						
					} else if ( num == max ) {
						
						int x = Math.max( cursor.valueA, cursor.valueB );
						
						if ( x > min ) {
							
							min = x;
							
							activeIndex = i;
						}
					}
					
					cursor = cursor.next;
					
				}
				
			} else {
				
                                Piece player0;
				int max = -1;
				
				for ( byte i = 0; i < playerCount2; ++i ) {
					
					int num = 0;
					
					player0  = players [ i ].slots.head;
					
					while ( player0 != null ) {
						
						num += player0.valueA  + player0.valueB;
						
						player0 = player0.next;
						
					}
					
					if ( num == max ) {
						
						player0  = players[ activeIndex ].slots.head;
						
						// The loop ends as soon as activeIndex becomes i after a swap. On a tie,
						// the first leader piece whose sum beats one of player i's pieces is
						// exchanged. Player i's total becomes max + i0 - i1. With both hands at 20
						// and sums of 7 and 5, player i ends on 22 and leads.
						while ( player0 != null && activeIndex != i ) {
							
							Piece player1 = players[ i ].slots.head;
							
							while ( player1 != null ) {
								
								int i0 = player0.valueA + player0.valueB;
								
								int i1 = player1.valueA + player1.valueB;
								
								if ( i0 > i1 ) {
									
									players[  activeIndex ].slots.remove( player0 );
									
									players[  i ].slots.remove( player1 );
									
									players[  activeIndex ].slots.insert( player1, 1 );
									
									players[  i ].slots.insert( player0, 1 );
									
									max = max + i0 - i1;
									
									activeIndex = i;
									
									break;
									
								}
								
								player1 = player1.next;
							}
							player0 = player0.next;
						}
						
					} else if ( num > max ) {
						
						max = num;
						
						activeIndex = i;
						
					}
					
				}
				
			}
			
		}
		else 
		{
			activeIndex = forcedIndex; 
			k = 7;   
		}
		
		// Show player talk
		activePlayer = players[ activeIndex ];
		
		// The timestamp bits record which messages were already shown, so each shows once. With
		// mode at most 7, k stays at 49 or below and m at 41 or below, within the 64 bits of a
		// long. The help text is added only when the human player (index 0) starts naturally.
		if ( ( timestamp & ( 1L << k ) ) == 0 || ( ( timestamp & ( 1L << m ) ) == 0 && (  activeIndex == 0 && forcedIndex == -1  ) ) ) {
			
			String msg = formatMessageById( messageIds[ k ], new String[] { activePlayer.label } );
			timestamp |= 1L << k;
			
			if ( msg.charAt( 0 ) == '.' ) {
				msg = '|' + msg;
			}
			
			if (  activeIndex == 0 && forcedIndex == -1 )
			{
				String help = getTip( messageIds[ m ] );  
				timestamp |= 1L << m;
			
				if ( help.length() > 0 ) {
				
					msg = msg + "\n" + help;
				
				} 
			
			}
			
			activeHud = backgroundImage;
			
			openPanel( msg, 0, 17, 128, 95, 9, ( byte) 0, 3 );
			
			heads[ 0 ] = players[ 0 ].slots.head;
			
			arrangeHand( 0 );
			
			showDialog( ( byte ) 20 );
		} 
		else 
		{
			if ( SHAPE_DATA[mode][0] == 1 && forcedIndex == -1 ) {
				
				showIntro();
				
			} else {
				
				finishTurn();
				
			}
			
		}
		
	}
	
	// === Level progression ===
	
	/** Shows level intro string */
	private static void showIntro() {
		
		if ( SHAPE_DATA[mode][0] == 1 && forcedIndex == -1 ) {
			
			showDialog( ( byte ) 23 );
			
		} else {
			
			showPanel( ( byte ) 23 );
			
		}
		
	}
	
	/** Resets the hand view and opens the menu */
	private static void finishTurn() {
		
		heads[ 0 ] = players[ 0 ].slots.head;
		
		arrangeHand( 0 );
		
		cursorNode = heads[ 0 ];
		
		selectMenu( ( byte ) 1 );
		
	}
	
	/** Resets runtime objects */
	private static void clearRound() {
		
		heads[ 0 ]  = null;
		draggedPiece   = null;
		lastSelected  = null;
		dealerCard  = null;
		
		columns = null;
		activeSlot  = null;
		activePlayer = null;
		
		for ( int i = 0; i < playerCount2; ++i ) {
			
			players[ i ].slots  = null;
			
		}
		
                int i = 0;
		while(  i < allNodes.length   ) {
			
			allNodes[ i ].reset();
			i++;
			
		}
		
		autoPlay = false;
		
	}
	
	/** Frees all resources */
	private static void releaseResources()
	{
		// Runs before players is nulled, because clearRound iterates it.
		clearRound();
		
		moveBuffer   = null;
		slotStats  = null;
		gridCounts = null;
		
		players   = null;
		
		playerOrder  = null;
		displayedScores = null;
		
		background2  = backgroundImage = null;
		
		menus    = null;
		actionMenu  = null;
		cursorSprite = null;
		cellViews  = null;
		pointerView = null;
		toolbar = null;
		
		firstPanel  = null;
		iconFont   = null;
		fonts    = null;
		
		fourthPanel   = null;
		
		fontSheet  = null;
		
		statusText  = null;
	}
	
	/** Paints game screen */

	// === Rendering ===

	private static void paintBoard( Graphics g ) {
		
		drawBackground( g );  
		
		paintTree( g, false );
				
		for ( int i = 0; i < playerCount2; ++i )
		{
			// Other players are always painted. Player 0 is painted only when active or once stage
			// is past 16.
			if ( i != 0 || i == activeIndex || stage > 16 ) {
				
				if ( ( activeMask & 1 << i ) != 0 ) {
					
					// 6 sets bits 1 and 2 (hand and score). For player 0, 513 adds bit 0 (frame)
					// and bit 9, which skips the strip at slotY.
					paintUnit( g, i, 6 | ( i == 0 ? 513 : 0 ) );
					
				} 
				else 
				{
					
					// 255 sets bits 0 to 7 only, so bits 9 to 11 are off and every strip is drawn.
					paintUnit( g, i, 255 );
					
				}
			}
		}
		
		paintPanel( g, 255 );
		
	}
	
	private static void drawBackground(Graphics g) {
		g.drawImage( background2, 0, 0, 0 );		
	}
	
	private static void paintUnit(Graphics g, int id, int flags ) {
		
		int coord[] = levelData[ players[ id ].typeIndex ];
		
		// Bit 11 repaints the background under player 0's strip, rows 103 to 128, before
		// redrawing.
		if ( ( flags & ( 1 << 11 ) ) > 0 &&  id == 0 ) {
			g.setClip( 0, 97 + 6, 128, 26 );
			drawBackground( g );
			g.setClip( 0, 0, 128, 128 );
			
		}
		
		if ( ( flags & 2 ) > 0 ) {
			
			if ( id == 0 ) {
				
				int size  = 5;
				
				// While a piece is being dragged in stage 9, one fewer hand slot is drawn.
				if ( stage == 9 && id == activeIndex && draggedPiece != null ) 
					size--;
					
				paintQueue( g, id, size );
				
			} else	if ( players[ id ].slots.size > 0 ) {
			
				paintBar( g, coord[ 10 ], coord[ 11 ], players[ id ].typeIndex == 2, players[ id ].slots.size < 9 ? players[ id ].slots.size : 9 );
			}
		
		}
		
		if ( ( flags & 1 ) > 0 )
		{
			if ( id == 0 ) {
				
				if ( ( flags & ( 1 << 10 ) )  == 0 ) {
					
					fonts[ id ].drawRegion( g, 0, leftLimit, 128, 0, 0, 0 );
					
					drawSprite( g, panelSlot,  leftLimit, 128 );
				}
				
				if ( ( flags & ( 1 << 9 ) )  == 0 ) {
				
					fonts[ id ].drawRegion( g, 1, slotY, 128, 0, 0, 0 );
					
				}
				
				if ( !noCursor )
				{
					if ( heads[ id ] != players[ id ].slots.head )
					{
						pointerView.setPosition( coord[ 6 ], coord[7] );
						
                        pointerView.draw( g );
					}
				
					// The forward arrow appears only when more than five pieces follow the first
					// shown one.
					if (  players[id].slots.indexOf( heads[id] ) < players[id].slots.size - 5 )
					{
						toolbar.setPosition( coord[8], coord[ 9 ] );
			
						toolbar.draw( g );
					}
				
				}
			
				if ( canRestart ) {
					
					drawMenuArrows( g );
				}
				
			} else {
				
				fonts[id].drawRegion( g, 0, coord[ 0 ], coord[ 1 ], 0, 0 , 0 );
				
				if ( players[id].typeIndex == 2)
				{
					paintPanel( g, 255 );
				}
			}
			
		}
		
		
		
		if ( ( flags & 4 ) > 0 ) {
	
            iconFont.drawRegion( g, 0, coord[ 2 ], coord[ 3 ], 0, 0, 0 );				
			bodyRenderer.drawText( g, "" + displayedScores[ id ], coord[ 2 ], coord[ 3 ] - 2, 1 );
		}
		
	}  
	
	// === Player & board painting ===
	
	private static void paintBar( Graphics g, int x, int y, boolean flip, int count ) {
		
		if ( count == 0 ) {
			
			return;
			
		}
		
		// Each mark is 2 pixels plus a 1-pixel gap, with no trailing gap: 9 marks give 26. The
		// clip cuts the tile to that length, centred on x or y.
		int total = count * ( 2 + 1 ) - 1;
		
		TextRenderer f;
		int         frame;
		
		if ( flip ) {
			
			x -= total >> 1;
			g.setClip( x, y, total, 2 );
			f    = iconFont; 
			frame  = 7;
			
		} else {
			
			y -= total >> 1;
			g.setClip( x, y, 2, total );
			f    = iconFont; 
			frame  = 6;
			
		}
		
		f.drawTile( g, frame, x, y, 0 );
		
		// Later painting assumes the full 128x128 clip.
		g.setClip( 0, 0, 128, 128 );
		
	}  
	
	/** Paints main card Panel */
	
	// === Pile painting ===
	
	private static void paintPanel( Graphics g, int flags ) {
		
		// A zero in the mode's third entry means the mode has no pile to show.
		if ( SHAPE_DATA[ mode ][ 2 ] == 0 ) {
			
			return;
			
		}
		
		if ( ( flags & ( 1 << 3 ) ) > 0 ) {
			
			iconFont.drawRegion( g, 1, 17, 3, 0, 0, 0 );
			
		}
		
		// Pile length
		if ( ( flags & ( 1 << 1 ) ) > 0 ) {
			
			paintBar( g, 17, 3, true, activeSlot.size >= 9 ? 9 : activeSlot.size );
			
		}
		
	}
	
	/** Draw single card */

	// === Card drawing ===
	
	private static void paintNode(Graphics g, Piece node) {
		
		firstPanel.drawTile(g, node.frameIndex, node.x, node.y, 0);
		
		if (node.valueA > 0)
			firstPanel.drawTile(g, 3+node.valueA, node.valueAX, node.valueAY, node.colorIndex);
		
		if (node.valueB > 0)
			firstPanel.drawTile(g, 3+node.valueB, node.valueBX, node.valueBY, node.colorIndex);
	}  
	
	/** Paint active tile */
	private static void paintFrame(Graphics g, Piece node) {
		
		if (node != null) {
			
			int x = node.x;
			
			int y = node.y;
			
			g.setColor( 16751616 );
			
			// The rectangle spans 12x23 pixels. The lines below sit one pixel outside it and leave
			// its corners open.
			g.drawRect( x, y, 11, 22 );
			
			g.setColor( 16187136 );  
			
			g.drawLine( x, y - 1, x + 13 - 2, y - 1 );
			
			g.drawLine( x, y + 24 - 1, x + 13 - 2, y + 24 - 1 );
			
			g.drawLine( x - 1, y, x - 1, y + 24 - 2 );
			
			g.drawLine( x + 13 - 1, y, x + 13 - 1, y + 24 - 2 );		
		}
	}
	
	/** Paint marker */
	private static void paintMarker(Graphics g, Piece node) {
		TextRenderer renderer;
		int frame;
		
		if ( ( node.flags & 0x01 ) > 0 ) {
			
			renderer = firstPanel;
			frame = 2;
			
		} else {
			
			renderer = firstPanel;
			frame = 3;
			
		}
		
		renderer.drawTile( g, frame, node.x, node.y, 0 );
		
	}  
	
	/** Paints card layout */
	private static void paintTree(Graphics g, boolean drawGrid) {
		
		// The board is clipped to 104x94 at (12, 8), and pieces are drawn shifted by the scroll
		// offset.
		g.setClip(12, 8, 104, 94);
		
		// Background
		drawBackground( g );  
		
		g.translate( offsetX, offsetY );	
		
		if ( playerCount == 2 ) {
			paintRow( g, 0 );
			
			if ( dealerCard != null  ) paintNode( g, dealerCard );  
			
			paintRow( g, 1 );
			
		} else if ( playerCount == 4 ) {
			
			paintRow( g, 0 );
			paintRow( g, 2 );
			
			if ( dealerCard != null  ) paintNode( g, dealerCard );			
			
			paintRow( g, 1 );
			paintRow( g, 3 );
			
		} 
		// The translation is undone before paintUnit, which uses screen coordinates.
		g.translate( -offsetX, -offsetY );
		
		if ( drawGrid ) {
			for ( int i = 0; i < playerCount2; ++i ) {
				
				paintUnit( g, i, 4|( ( ( ( activeMask & 1 << i ) != 0 ) )?0:1 ) );
				
			} 
		}
		
		g.setClip( 0, 0, 128, 128 );
		 
	}

	private static void paintRow( Graphics g, int col ) {
		
		Piece node = columns[col].head;
		
		while (node != null) {
			
			nodeY = node.y + offsetY;
			
			// Only pieces whose scrolled y falls between -16 and 102 are painted.
			if (nodeY >= -16 && nodeY <= 102) {
				
				paintNode(g, node);
				
			}
			
			node = node.next;
		}
	}  
	
	/** Draws player's hand */

	// === Hand painting ===
	
	private static void paintQueue( Graphics g, int id, int size ) {
		Piece node = heads[ id ];
		
		while ( node != null ) {
		
			// Stops after size pieces even if the hand is longer.
			if ( size <= 0 ) break;  
		
			paintNode(g, node);
	
			if (node == cursorNode && activeIndex != 0 && !noCursor) {
			
				paintFrame(g, node);
			
			}  
			
			node = node.next;
			
			size--;
		}
	
	}  
	
	
}
