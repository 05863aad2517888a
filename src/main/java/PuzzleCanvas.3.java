import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PuzzleCanvas
extends GameCanvas 
implements Runnable{

    public static int[] intBuffer;
    public static int intBufferLength;
    public static final byte[] IDAT_TAG = "IDAT".getBytes();//PNG image data chunk type
    public static byte[] byteBuffer = new byte[4096];
    public static int bufferPosition;
    public static int bufferLimit;
    public static byte[][] resourceData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Player player;
    public static boolean playerStarted = false;
    public static Font font = Font.getFont(64, 1, 0);
    public static int textOutlineColor;
    //paramaters for drawing the image
    public static int screen_width = 176;
    public static int screen_height = 220;
    public static int frameTime;
    public static int gameFrameSleepTime;
    public static int currentFrame;
    public static boolean blinkPhase;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int[] keyBuffer = new int[4];
    public static byte[] saveData;
    public static short[] keyCodes;
    public static boolean flagB;
    public static String[] strings = new String[68];
    public static boolean[] stateFlags = new boolean[111];
    public static Graphics graphics;//always initialized
    public static ByteArrayOutputStream bos;
    public static DataOutputStream outputStream;
    public static ByteArrayInputStream bis;
    public static DataInputStream inputStream;
    public static boolean gameStarted;
    public static boolean gameRunning;
    public static boolean idle;
    public static boolean inTitle;
    public static boolean inDialog;
    //menu stack
    public static int[] cursorX = new int[5];
    public static int[] cellCounts = new int[5];
    public static int[] cellValues = new int[8];
    public static int currentState;//the number of steps on the stack
    public static int targetIndex;//the currently selected menu item
    public static int menuCount;
    public static int menuMode;
    public static int labelIndex;
    public static int startingItem;
    public static int pageLimit;
    public static int visibleItems;
    public static int dialogSelection;
    public static int lastMenuIndex;
    //arrays for storing the high scores
    public static int[] highScores;
    public static String[] hints;
    //wrapped text lines
    public static int optionCount;
    public static int rowLimit;
    public static int layoutMode;
    public static int maxScroll;
    public static int[] lineFlags = new int[100];
    public static String[] labels = new String[100];
    public static String[] descriptions = new String[100];
    public static boolean linesReady;
    public static int hudCounter;
    public static int lineWidth;
    public static int bonus;
    public static String messageA;
    public static int gameLevel;
    public static int enemyCount;
    public static int lineSpacing;

	private static void layoutCurrentMenu() { int menu_i=cursorX[currentState]; 
 // keyCodes holds menu offsets from 109, menu records from 57 (mode, label, item count, item ids)
 // and four shorts per item from 119 (type, value, setting, label).
 short menu_ix=keyCodes[109+menu_i];
 menuMode=keyCodes[57+menu_ix];
 labelIndex=keyCodes[57+(menu_ix+1)];
 menuCount=startingItem=0;
 if(menuMode==0){ int valid=-1;
 for(int i=3;i<keyCodes[57+(menu_ix+2)]+3;++i){
 short item;
 // Items with setting 2 are hidden; setting 1 items are listed but drawn grey.
 if((item=keyCodes[57+(menu_ix+i)])!=-1&&keyCodes[119+(item*4+2)]!=2){
 cellValues[menuCount]=item;
 if(valid==-1)
valid=menuCount;
++menuCount;
} 
 }
  
 // A selection past the end falls back to the first listed item.
 if(targetIndex>=menuCount&&valid>-1){
targetIndex=valid;
} 
 }
 
else if(menuMode==1){
String label="";
 short command=keyCodes[57+(menu_ix+2)];
 short text=keyCodes[57+(menu_ix+3)];
 switch(command){
case 1:
label=strings[text];
 if(menu_i==3)
label+="\n\n"+strings[42];
 break;
case 2:
 //show the scores for the level
 if(text<256){
label = serializeScores(text);
}
 break;
default:
 break;
 } 
 wrapText(0,label,160,156,false);
pageLimit=0;
++menuCount;
}
 else if(menuMode==2){
paintScores(menu_i);
}
 pollSelect(menu_i);
 } 

private static void pushMenu ( int destination ) {
 // The selection of the level being left is saved so popMenu can restore it.
 if(currentState>=0)
cellCounts[currentState]=targetIndex;
++currentState;
cursorX[currentState]=destination;
targetIndex=0;
layoutCurrentMenu();
} 
//pop a menu off the stack
 private static void popMenu() {
--currentState;
targetIndex=cellCounts[currentState];
layoutCurrentMenu();
} 


 //we will draw the arrows pointing up and down below the menu
private static void drawArrows(boolean drawUp, boolean drawDown){
 
 if(flagB) 
return;
 
 //set the new defaults for the arrows
graphics.setColor(2508287);
 if(drawUp)
DirectUtils.getDirectGraphics(graphics).fillTriangle(81, 210, 89, 202, 97, 210, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 if(drawDown)
DirectUtils.getDirectGraphics(graphics).fillTriangle(81, 212, 89, 220, 97, 212, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 
graphics.setColor(3158064);
  if(drawUp)
DirectUtils.getDirectGraphics(graphics).drawTriangle(81, 210, 89, 202, 97, 210, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 if(drawDown)
DirectUtils.getDirectGraphics(graphics).drawTriangle(81, 212, 89, 220, 97, 212, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 } 


 private static void drawSideArrows(boolean drawLeft, boolean drawRight, int overallWidth, int rowY) {
 if(flagB)
return;
 
int CENTER_Y = rowY + ((getFontHeight(0) + lineSpacing) >> 1);
int HEIGHT_TAB_SELECTED=(getFontHeight(0)+lineSpacing) >>1;
int overallWidth_2=overallWidth >> 1;

// 88 is half the 176 px screen width.
int leftX=(88-overallWidth_2);
int rightX=(88+overallWidth_2);

// Arrow width is forced odd, e.g. half height 8 gives width 9, so the tip sits on a whole pixel.
int WIDTH_TAB_SELECTED=(HEIGHT_TAB_SELECTED&1)!=0?HEIGHT_TAB_SELECTED:HEIGHT_TAB_SELECTED+1;

boolean outside=false;
if(leftX-WIDTH_TAB_SELECTED<0){
leftX=WIDTH_TAB_SELECTED;
outside=true;
} 

if(rightX+WIDTH_TAB_SELECTED>=176){
rightX=176-WIDTH_TAB_SELECTED;
outside=true;
}

//arrows clamped to the screen edge only show while blinking
if(!outside||blinkPhase){
graphics.setColor(2508287);
 if(drawLeft)
DirectUtils.getDirectGraphics(graphics).fillTriangle(leftX-1, CENTER_Y-HEIGHT_TAB_SELECTED, leftX-WIDTH_TAB_SELECTED, CENTER_Y, leftX-1, CENTER_Y+HEIGHT_TAB_SELECTED, graphics.getColor() & 0xFFFFFF | 0xFF000000);
 if(drawRight)
DirectUtils.getDirectGraphics(graphics).fillTriangle(rightX+1, CENTER_Y-HEIGHT_TAB_SELECTED, rightX+WIDTH_TAB_SELECTED, CENTER_Y, rightX+1, CENTER_Y+HEIGHT_TAB_SELECTED, graphics.getColor() & 0xFFFFFF | 0xFF000000);
}
 }
 
 
private static void drawSoftKeys(final int leftKeyCommand, final int rightKeyCommand){
 
 if (flagB)
return;
 
textOutlineColor=3158064;
graphics.setColor(2508287);
if (leftKeyCommand != -1)
drawText(0, strings[leftKeyCommand], 2, 204, 20);
 if (rightKeyCommand != -1)
drawText(0, strings[rightKeyCommand], 174, 204, 24);
 } 
 
 private static void paintMenu() {
  setClip(0, 0, 176, 220);
  if(inDialog){
  drawHighScoreScreen();
  	int rowY=0;
 textOutlineColor=3158064;
 graphics.setColor(9640099);
 // The first line shown is the page number times lines per page.
 drawTextPage (  0,8,45,
( dialogSelection) * (optionCount)
);
//draw the arrows pointing up when not on the first page, and pointing down when not on the last
boolean canScrollUp = false;
if(dialogSelection>0)
canScrollUp=true;
boolean canScrollDown = false;
if(dialogSelection<layoutMode-1)
canScrollDown=true;
drawArrows(canScrollUp, canScrollDown);
drawSoftKeys(3, 4);
return;
} 

  if(inTitle){
 drawGameOver();
 drawSoftKeys(39, -1);
 return;
  }
  
   idle=true;
   drawHighScoreScreen();
  
   int rowY=45;
   int left_command=-1;
   int right_command=-1;
   //the directional arrows
   boolean canScrollUp=false;
   boolean canScrollDown=false;
   // Nested menus offer back (7), the root offers resume (10) once a game has started.
   if( currentState>0)
right_command=7;
 else if(gameStarted)
right_command=10;
    
   switch ( menuMode ) {
    
   case 0: {
    for(int i=startingItem; i<menuCount && i-startingItem<visibleItems;++i) {
    
     int offset=cellValues[i]*4;
     short itemType=keyCodes[119+offset];
     short itemValue=keyCodes[119+(offset+1)];
     short itemSetting=keyCodes[119+(offset+2)];
     short itemLabel=keyCodes[119+(offset+3)];
     //we use the basic text
     String label=strings[itemLabel];
	 int textColor= 2508287;
	 //on/off switch
	 if(itemType==4){
	 String prefix=label+" : ";
	 if(saveData[itemValue]==1)
	 label=prefix+strings[11];
	 else
	 label=prefix+strings[12];
	 }
	 int textX=88;
	 //volume slider
	 if(itemType==5){
	 label=label+" : ";
	 int labelWidth=textWidth(0,label);
	 // Centers label plus bar as one block; a 60 px label gives barX 96, label center 66, bar
	 // 96..140.
	 int barX=88-(labelWidth+getItemWidth()>>1)+labelWidth;
	 textX=barX-(labelWidth>>1);
	 // Item value 0 is the master volume, kept in saveData[3].
	 if(itemValue==0)
	 drawVolumeBar(barX, rowY, getItemWidth(), getFontHeight(0)+lineSpacing, saveData[3]);
	 else
	 drawVolumeBar(barX, rowY, getItemWidth(), getFontHeight(0)+lineSpacing, saveData[itemValue]);
	 }
	 if(itemSetting==1){
	 textColor= 5592405;
	 
	} else if(i==targetIndex){
	 textColor= 16777215;
	 if(itemType == 4) {
	 left_command=8;
	 } else if(itemType == 5) {
	 if(itemValue==0){
	 int isOn=0;
	 if(saveData[3]!=0)
	 isOn=1;
	 left_command=isOn+11;
	 } else {
	 int isOn=0;
	 if(saveData[itemValue]!=0)
	 isOn=1;
	 left_command=isOn+11;
	 }
	 } else {
	 left_command=6;
	 }
	 }
	textOutlineColor=7360576;
	graphics.setColor ( textColor );
	 drawText(0,label,textX,rowY,17);
	
	 //the selected adjustable item gets arrows on both sides
	 if((itemType==5||itemType==6)&&i==targetIndex){
	 // (offset>>2)*4+3 equals offset+3, so this is the same label drawn above.
	 int labelWidth=textWidth(0,strings[keyCodes[119+((offset>>2)*4+3)]]+(itemType==5?" : ":""));
	 int itemWidth=1;
	 if(itemType==5)
	 itemWidth=getItemWidth();
	 // Two pixels of margin on each side of the label and item.
	 drawSideArrows(true, true, labelWidth+itemWidth+2+2, rowY);
	 }
	 rowY+=getFontHeight(0)+lineSpacing;
	 }
	 //draw the arrows as required
	    if(startingItem>0) {
canScrollUp=true;
}
 if(startingItem<menuCount-visibleItems){
canScrollDown=true;
} 
  drawArrows(canScrollUp, canScrollDown);
  drawSoftKeys(left_command,right_command);
return;
} 
  
  case 1:
   graphics.setColor ( 2508287 );
   drawTextPage (  0,8,45,
pageLimit//lines offset
);
 //draw the arrows pointing up when not at the top, and pointing down when not at the bottom
  if(pageLimit>0)
canScrollUp=true;
if(pageLimit<maxScroll)
canScrollDown=true;
drawArrows(canScrollUp, canScrollDown);
drawSoftKeys(-1,right_command);
return;
  case 2:
   paintCustomMenu(cursorX[currentState]);
   break;
  default:
   break;
  }
 } 


 private static void adjustVolume(int volume, int direction) {
  switch(volume){
  case 0:
   byte oldValue = saveData[3];
   // Direction 100 toggles between mute and full (64); other directions step by 8 and wrap past
   // either end.
   if(direction == 100) {
   if(saveData[3] > 0)
   saveData[3] = 0;
   else
   saveData[3] = 64;
   }
   
  else{
   if(direction > 0) {
   saveData[3] += 8;
  
  if(saveData[3] > 64)
  saveData[3] = 0;
  } else {
  saveData[3] -= 8;
  
  if(saveData[3] < 0)
   saveData[3] = 64;
  }
  }
  
  // saveData[0] records whether sound is on at all.
  if(saveData[3] ==0)
  saveData[0] = 0;
  else
  saveData[0] = 1;
  
  //volume switched between off and on
  if(saveData[3] == 0 && oldValue !=0 || saveData[3] !=0 && oldValue == 0)
  handleStateZero(3); 
  setVolume(saveData[3]);
  return;
  }
 } 

private static int getItemWidth() {
return 44;
}


private static void drawVolumeBar(int xLeft, int yTop, int maxWidth, int maxHeight, int barCount) {
//width of one of the 8 segments in 8.8 fixed point
int levelWidth=(maxWidth<<8)/8;
 int i;
for(i=0;i<8;++i){
 // Lit segments are barCount/8, so 64 lights all 8 and 32 lights 4.
 if((barCount*8)>>6>i)
graphics.setColor(-1);
 else
graphics.setColor(-12303292);
 graphics.fillRect(xLeft+i*(levelWidth>>8), yTop+1, (levelWidth>>8)-1, maxHeight-2);
}
}

private static int recordScore(int state, String name, 
int intFromBytes, int currentScoreID, int subCategory, String voice) {
    if(lastMenuIndex!=state||(highScores==null)) 
loadScores(state);
int risingIndex=-1;
int i=0; 
 while(i<10){
 //find a place to place the score
 if(intFromBytes <= highScores[i]) {
 ++i;
 continue;
 }
//if there is no sub category we shift them all down
 if(subCategory==0){
// Shifting from row 8 down drops the tenth entry off the table.
for(int j=8;j>=i;--j){
 for(int k=0;k<5;++k){
highScores[j+1+10*k]=highScores[j+10*k];
 } 
 for(int k=0;k<2;++k){
hints[j+1+10*k]=hints[j+10*k];
 } 
}
} else{
 int categoryPosition=-1;
 for(int k=0;k<10;++k){
if(highScores[k+40]==subCategory)
categoryPosition=k;
} 
 if(categoryPosition==-1){
for(int j=8;j>=i;--j){
 for(int k=0;k<5;++k){
highScores[j+1+10*k]=highScores[j+10*k];
 } 
 for(int k=0;k<2;++k){
hints[j+1+10*k]=hints[j+10*k];
 } 
}
} else {
 //the category already holds a better score
 if(categoryPosition < i){
break;
}
 if(categoryPosition>i){
for(int j=categoryPosition-1;j>=i;--j){
 for(int k=0;k<5;++k){
highScores[j+1+10*k]=highScores[j+10*k];
 } 
 for(int k=0;k<2;++k){
hints[j+1+10*k]=hints[j+10*k];
 } 
}
} 
}
}
 // Score table layout, 50 ints in five columns of ten: [0..9] score, [10..19] rank, [20..29] id,
 // [30..39] seconds since epoch, [40..49] sub category; hints holds names in [0..9] and voices in
 // [10..19].
 highScores[i]=intFromBytes;
highScores[i+10]=i;
highScores[i+20]=currentScoreID;
highScores[i+30]=(int)(System.currentTimeMillis()/1000L);
highScores[i+40]=subCategory;
 hints[i]=name;
 hints[i+10]=(voice==null)?"":voice;
risingIndex=i;
break;
}
 if(risingIndex<0){
return -1;
} 
 //recompute the ranks, equal scores in a category share a rank
 int rank=1;
 int iter_prev=-1;
for(int j=0;j<10;++j){
 if( highScores[j]==iter_prev&&highScores[j+40]!=0)
highScores[j+10]=rank;
else
{
highScores[j+10]=j+1;
rank=j+1;
iter_prev=highScores[j];
}
}

saveScores();
return risingIndex;
} 


 private static boolean loadScores(int index) {
 if (highScores == null) {
highScores = new int[50];
hints = new String[20];
}
lastMenuIndex = index; 
 // Each table is its own record, keyed by "420" plus the table index.
 final byte[] savedData = loadRecord ( "420"+lastMenuIndex);
 if (savedData != null) {

try {
bis = new ByteArrayInputStream( savedData );
inputStream = new DataInputStream(bis);

for (int i = 0; i < highScores.length; ++i) {
highScores[i] = inputStream.readInt();
}

for (int i = 0; i < hints.length; ++i) {
hints[ i ] = inputStream.readUTF();
}
bis = null;
inputStream = null;
return true;
} catch ( Exception ex ) {
}
return true;
}
//if no high scores record was found regenerate it
initScores ( index );
return false;
} 
 private static boolean saveScores () {
// Nothing is saved until a table has been loaded or initialised.
if ( lastMenuIndex < 0 )
{
return false;
}

boolean isCompletelySaved = false;
try{

bos = new ByteArrayOutputStream();
outputStream = new DataOutputStream(bos);

// Write order (50 ints, then 20 UTF strings) must match the read order in loadScores.
for(int i=0; i < highScores.length;++i)
{
outputStream.writeInt ( highScores[i] );
}

for ( int i = 0; i < hints.length; ++i ) {
outputStream.writeUTF ( hints[i] );

}

final byte[] set = bos.toByteArray();
bos = null;
outputStream = null;

return saveRecord ( "420"+lastMenuIndex, set );
} catch(Exception ex)
{
}


return isCompletelySaved;


}
 private static void reloadScores() {
int playerCategory=lastMenuIndex;
for(int i=0;i<1;++i){
initScores(i);
}
// initScores overwrites lastMenuIndex, so the previous value is put back.
lastMenuIndex=playerCategory;
} 
private static void initScores(int subKey) {
if(highScores==null){
highScores = new int[50];
hints = new String[20];
} 

lastMenuIndex=subKey;

for (int i = 0; i < 10; ) {

highScores[i+10]=(i+1);
highScores[ i ] = getZeroValue();
highScores[i+20 ] = getZeroInt();
hints[ i ] = getEmptyText();
highScores[i+40]=0;
highScores[i+30]=(int)(System.currentTimeMillis()/1000L);

hints[ 10 + i ] = "";

++i;
}

//save the contents of the array

saveScores ();
} 
private static String serializeScores(int subKey){
if(lastMenuIndex!=subKey){
loadScores(subKey);
} 
StringBuffer gameScores=new StringBuffer();
for(int i=0;i<10;++i){

gameScores.append('\u0014');
gameScores.append( highScores[ i + 10 ] );
gameScores.append(' ');
gameScores.append(hints[i]);
gameScores.append('\u0015');
gameScores.append( highScores[i]);
}

return gameScores.toString();
} 

//splits the text into lines that fit optionWidth
//control chars: \u0014 left aligned, \u0016 centered, \u0015 right aligned or title/value separator
private static void wrapText(final int font,  String strInfo, final int optionWidth, final int optionHeight, final boolean flagJ) {

if( flagJ ) {
bonus = font;
messageA = strInfo;
gameLevel = optionWidth;
enemyCount = optionHeight;
} 

int lastLine=-1;
int lastSpace=-1;
// Anchors are Graphics flags: 17 is HCENTER|TOP, 20 LEFT|TOP, 24 RIGHT|TOP; lines start centered.
int tempZ=17;

//we clear this manually here for GC
for(int i=0;i<100;++i){
labels[i]=null;
descriptions[i]=null;
}

System.gc();

lineWidth = optionWidth;

// Lines per page, e.g. a height of 156 with a 13 px font gives 12.
optionCount = ( optionHeight / ( getFontHeight(font)) );

if(optionCount < 1) {
optionCount = 1;
} 

rowLimit=0;

String tempW=null;
int titleEnd=-1;
boolean inText=false;

int tickCount = (int)System.currentTimeMillis();

linesReady=false;

for (int k = 0; k < strInfo.length(); ++k ) {

// Long texts wrap slowly, so outside active play a frame is requested at least every 250 ms.
if((!gameStarted || !gameRunning && gameStarted) && (int)(System.currentTimeMillis() - tickCount) > 250) {
//keep the game alive
requestFrame();
tickCount=(int)System.currentTimeMillis();
} 

boolean fileFail=true;
boolean extraSpace=false;
int switchPoint=k;
int fontIndex=-1;

char ch;

if ( (ch = strInfo.charAt( k )) != '\n' ) {
if( ch == '\u0014' ){
fontIndex=20;
} else if ( ch == '\u0016' ) {
fontIndex=17;
} else if ( ch == '\u0015' ) {
if(tempZ==20&& titleEnd<0) {
//the text before it is a title, the rest of the line its value
tempW=strInfo.substring(lastLine+1, k);
titleEnd=k;
fileFail=false;
ch=' ';
} else {
fontIndex=24;
}
} else {
inText=true;
fileFail=false;
}
}

// An alignment char only takes effect before any text on the line; otherwise it is held in
// fontIndex and applied after the next break.
if(!inText&&fontIndex!=-1){
tempZ=fontIndex;
fileFail=false;
fontIndex=-1;
++lastLine;
} else if(!fileFail && textWidth ( font, strInfo.substring(lastLine+1, k+1)) >= lineWidth ) {
fileFail=true;
if(titleEnd>=0){
switchPoint=titleEnd;
titleEnd=-1;
fontIndex=24;
} else if(lastSpace!=-1){
switchPoint=lastSpace;
} else{
// With no space to break at, the line ends two chars back; the lastLine decrement keeps the char
// at the cut for the next line.
switchPoint=k-1;
extraSpace=true;
} 
}

//look for spaces
if ( ch == ' ' ) {
lastSpace=k;
} 

if(!fileFail && k == strInfo.length()-1){
fileFail=true;
switchPoint=strInfo.length();
}

if(fileFail){

if(titleEnd>=0){
labels[rowLimit]=tempW;
descriptions[rowLimit]=strInfo.substring(titleEnd+1, switchPoint);
// Marks a title/value row, which drawTextPage splits into two texts.
lineFlags[rowLimit]=-65535;
titleEnd=-1;
} else{
labels[rowLimit]=strInfo.substring(lastLine+1, switchPoint);
lineFlags[rowLimit]=tempZ;
} 
lastLine=switchPoint;
// The loop's ++k skips the char at the break, so a breaking space or newline is dropped.
k=switchPoint;
if(extraSpace)
--lastLine;
++rowLimit;
lastSpace=-1;
inText=false;
if(fontIndex!=-1)
tempZ=fontIndex;

int width;
if (( width = textWidth(font, labels[rowLimit-1])) > hudCounter ) {
hudCounter = width;
} 
} 
} 

layoutMode=0;

// Page count rounded up, e.g. 25 rows at 7 per page give 4 pages.
while(layoutMode*optionCount<rowLimit){

++layoutMode;
} 

// Negative when the text fits on one page, so no down arrow is shown.
maxScroll = ( rowLimit - optionCount);


linesReady = true;
flagB = false;

System.gc();
 } 



 private static void drawTextPage(int font, int TEXT_X, int TEXT_Y, int lineOffset) {
// we can't display lines just yet
if(linesReady==false){

return;
}

int lineDraw=lineOffset+optionCount;

for( int i = lineOffset; i < lineDraw && i < rowLimit; i++ ) {

// Negative offsets and rows past the 100-entry arrays are skipped.
if(i<0||i>=100)
continue;
int n=lineFlags[i];
int dualItem=0;

int curLinePos=i;

//title and value on one line
if(n==-65535 ){
n=20;
dualItem=1;
} 


int tx=TEXT_X;
//anchor flags: 1 horizontal center, 8 right
if((n&1)!=0)
tx=TEXT_X+(lineWidth>>1);
if((n&8)!=0)
tx=TEXT_X+lineWidth;
drawText(font,labels[curLinePos],tx,TEXT_Y,n);


if(dualItem!=0)
drawText(font,descriptions[curLinePos],tx+lineWidth,TEXT_Y,24);

TEXT_Y+=getFontHeight(font);
} 
} 


 
}
