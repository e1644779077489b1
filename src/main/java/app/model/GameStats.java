/*
 * Holds one game's statistics, nearly all as numeric text, filled through setters and read back by
 * slot number through getScoreAt, getCountAt, getSummary, getDetail and getLetterCountAt, each of
 * which maps an integer to one formatted field. Many slots repair a null, empty or "null" field to
 * "0" (or "N/A") and write that back, so reading can change state. Percentage slots parse fields
 * as doubles against totalCount or boardTotal, and getSummary and getDetail both overwrite the
 * shared percent field. reset returns most fields to their defaults for a new game.
 */
package app.model;

import com.garnera.dranenix.MainActivity;

import java.util.Vector;

public class GameStats
{

	private boolean complete;
	private String  title = null;
	/**
	 * Score fields are text and are concatenated unchanged by the getters, so they show whatever
	 * format the caller stored.
	 */
	public String  gameScore = "0.00";
	public String  maxScore = "0.00";
	public String  level = "0";

	/**
	 * Divisor for the single, double and triple percentages, so it must parse as a number before
	 * those slots are read.
	 */
	public String  totalCount = "0";
	public String  singleCount = "0";
	public String  doubleCount = "0";
	public String  tripleCount = "0";
	public String  bonusCount = "0";

	public String  averageValue = "0.00";
	public String  duration = "0.00";
	public String  averageTurn = "0.00";
	/**
	 * The summary and detail slots read only element 0; getWords hands out this same vector, so
	 * reset clearing it is seen by every holder.
	 */
	public Vector<WordEntry> words = new Vector<WordEntry>();
	public String  description = null;
	/**
	 * "0" marks that no best word is set; the getters show "N/A" for it.
	 */
	public String  bestWord = "0";
	public String  turnCount = "0";
	/**
	 * Default 16; reset does not touch it, so it keeps its value across games.
	 */
	public int boardSize = 16;

	/**
	 * Both must be non-null for isTimed to report true.
	 */
	public String startTime = null;
	public String endTime = null;

	/**
	 * reset sets this to null rather than back to "0".
	 */
	public String bingoScore = "0";
	public String extraScore = "0";


	public String totalBonus = "0";
	public String boardTotal = "0";
	public String doubleWordScore = "0";
	public String tripleWordScore = "0";
	public String doubleLetterScore = "0";
	public String tripleLetterScore = "0";
	public String bingos = "0";
	public String challenges = "0";
	public String penalties = "0";
	public String lastWord = null;
	public String lastScore = "0";
	public String passScore = "0";
	public String exchangeScore = "0";
	public String handScore = "0";
	public String rackScore = "0";
	public String timeLeft = "0";

	/**
	 * Scratch value written by slots 3 to 5 of getSummary and getDetail; it is kept on the object
	 * between calls.
	 */
	Double percent = 0.0;
    
 
            
            public GameStats()
        	{
            complete = false;

        	}

            public void setTripleCount(String tripleCount) {
				this.tripleCount=tripleCount;
			}

            public void setTimeLeft(String timeLeft){
            	this.timeLeft=timeLeft;
            }
            public void setTitle(String title) {
				this.title=title;
			}

            public void setBoardSize(int boardSize){
            	this.boardSize=boardSize;
            }
            public void setTotalCount(String totalCount) {
				this.totalCount=totalCount;
			}

            /**
             * A null argument is ignored, keeping the earlier total.
             */
            public void setTotalBonus(String totalBonus){
            	if(totalBonus!=null){
            		this.totalBonus=totalBonus;
            	}
            }

            /**
             * Null or empty input is ignored, which is the only way back from the null that reset
             * leaves here.
             */
            public void setBingoScore(String bingoScore ){
            	if(bingoScore!=null && bingoScore.length()>0){
            		this.bingoScore=bingoScore;
            	}
            }
            public void setTripleLetterScore(String tripleLetterScore) {
				this.tripleLetterScore=tripleLetterScore;
			}
            public void setLastWord(String lastWord){
            	if(lastWord!=null){
            		this.lastWord=lastWord;
            	}
            }
            public void setLastScore(String lastScore){
            	if(lastScore!=null){
            		this.lastScore=lastScore;
            	}
            }

            public void setDoubleCount(String doubleCount) {
				this.doubleCount=doubleCount;
			}

            public void setRackScore(String rackScore){
            	this.rackScore=rackScore;
            }
            public void setDescription(String description) {
				this.description=description;
			}

            public void	setStartTime(String startTime){
            	this.startTime=startTime;
            }

            public void setEndTime(String endTime){
            	this.endTime=endTime;
            }

            public void setLevel(String level) {
				this.level=level;
			}
            public void setPenalties(String penalties) {
				this.penalties=penalties;
			}
            public void setBingos(String bingos) {
				this.bingos=bingos;
			}
            public void setChallenges(String challenges) {
				this.challenges=challenges;
			}
            public void setComplete(boolean complete)
            {
            	this.complete = complete;
            }
    
            public void setTurnCount(String turnCount) {
				this.turnCount=turnCount;
			}

            public void setTripleWordScore(String tripleWordScore){
            	this.tripleWordScore=tripleWordScore;
            }

            public void setDoubleWordScore(String doubleWordScore){
            	this.doubleWordScore=doubleWordScore;
            }

            public void  setDoubleLetterScore(String doubleLetterScore){
            	this.doubleLetterScore=doubleLetterScore;
            }
            
    public void setSingleCount(String singleCount) {
       this.singleCount = singleCount;
     }
    

	public void setHandScore(String handScore){
		this.handScore=handScore;
	}
    
    public String getBestWord(){
    	return bestWord;
    }
    
    public Vector<WordEntry> getWords(){
    	return words;
    }
    
   
    /**
     * Slot 1 is handScore, 2 rackScore, 3 timeLeft; any other slot returns the empty string.
     */
    public String getScoreAt(int i)
	 {
		String value="";
		switch(i) {
        case 1:
        	if(handScore==null || handScore.length()==0 || handScore.equalsIgnoreCase("null")){
        		handScore="0";

        	}
        	value=""+handScore;
            break;
        
        
        case 2:{
        	if(rackScore==null || rackScore.length()==0 || rackScore.equalsIgnoreCase("null")){
        		rackScore="0";

        	}
        	value=""+rackScore;
            break;
        }
        case 3:{
        	if(timeLeft==null || timeLeft.length()==0 || timeLeft.equalsIgnoreCase("null")){
        		timeLeft="0";

        	}
        	value=""+timeLeft;
        	break;
        }

		}
		
		return value;
	 }

 
 
 public String getTitle(){
 	return title;
 }

public int getBoardSize(){
	return boardSize;
}

 /**
  * Slot 0 is returned without repair, so a null totalCount comes back as the text "null"; slots
  * outside 0 to 3 give "".
  */
 public String getCountAt(int i)
 {
 	String value="";
 
 switch(i) {
     case 0:
    	 value=""+totalCount;
         break;
     case 1:
     	if(singleCount==null || singleCount.length()==0 || singleCount.equalsIgnoreCase("null")){
     		singleCount="0";

     	}
     	value=""+singleCount;
         break;
     case 2:
     	if(doubleCount==null || doubleCount.length()==0 || doubleCount.equalsIgnoreCase("null")){
     		doubleCount="0";

     	}
         value=""+doubleCount;
         break;
     case 3:
     	if(tripleCount==null || tripleCount.length()==0 || tripleCount.equalsIgnoreCase("null")){
     		tripleCount="0";

     	}
         value=""+tripleCount;
         break;
    
 }
 
 
 
 return value;


 
 }
	
 public String getDescription(){
 	return description;
 }

  public String getStartTime(){
	  return startTime;
  }

  public String getEndTime(){
	  return endTime;
  }

  /**
   * Slots 0 to 10: scores, counts with percentages, best and top words, averages and turn count;
   * other slots give "".
   */
  public String getSummary(int i)
{
		String value="";
	
	switch(i)
	{
    case 0:
        value=""+gameScore;
        break;

    case 1:
    	value=""+maxScore;
        break;
    case 2:
    	value=""+totalCount;
    	break;
    case 3: {
    	if(singleCount==null || singleCount.length()==0 || singleCount.equalsIgnoreCase("null")){
    		singleCount="0";

    	}
    	// Example: single "3", total "12" gives 25.0, shown as "3 (25%)". With both "0", 0/0 is
    	// NaN and Math.round gives 0, so "0 (0%)". Text that is not a number throws a
    	// NumberFormatException that this method does not catch.
    	percent = (Double.parseDouble(singleCount)/Double.parseDouble(totalCount))*100;

    	value=""+singleCount+" ("+String.valueOf(Math.round(percent))+"%)";
    	break;}
    case 4:
    	if(doubleCount==null ||doubleCount.length()==0 || doubleCount.equalsIgnoreCase("null")){
    		doubleCount="0";

    	}
    	percent = (Double.parseDouble(doubleCount)/Double.parseDouble(totalCount))*100;
    	value=""+doubleCount+" ("+String.valueOf(Math.round(percent))+"%)";
    	break;
    case 5:
    	if(tripleCount==null || tripleCount.length()==0 || tripleCount.equalsIgnoreCase("null")){
    		tripleCount="0";

    	}
    	percent = (Double.parseDouble(tripleCount)/Double.parseDouble(totalCount))*100;
    	value=""+tripleCount+" ("+String.valueOf(Math.round(percent))+"%)";
        break;
    case 6:{
    	//Best Word
    	if(!bestWord.equalsIgnoreCase("0")){
    		value=""+bestWord;
    	}
    	else
    	{
    		value+="N/A";
    	}
    	break;
    }
    case 7: {
    	// Top word
    	if(words.size()>0){
    		// Shows the first entry's word with its score in parentheses and a trailing space.
    		value=words.get(0).getWord()+" ("+words.get(0).getScore()+") ";
    	}
    	else{
    		value+="N/A";
    	}
    	break;
    }
    case 8: {
    	// Average word value
    	value=""+averageValue;
    	break;
    }
    case 9:
        //Average time/turn
    	value=""+averageTurn;
    	break;
    
     case 10:{
     	value=""+turnCount;
     	break;
     }
     

    
	}                           
	   
	  
   return value;
}

/**
 * Slots 0 to 10 match getSummary except that counts appear without a percentage and the top word
 * without its score; slots 11 to 27 add elapsed time, bonus breakdowns, bingos, challenges,
 * penalties and last, pass and exchange scores.
 */
public String getDetail(int i)
{
		String value="";
	
	switch(i) {
    case 0:
        value=""+gameScore;
        break;

    case 1:
    	value=""+maxScore;
        break;
    case 2:
    	value=""+totalCount;
    	break;
    case 3: {
    	if(singleCount==null ||singleCount.length()==0 || singleCount.equalsIgnoreCase("null")){
    		singleCount="0";

    	}
    	// percent is still computed and stored, so a non-numeric totalCount throws here even
    	// though only the count is returned.
    	percent = (Double.parseDouble(singleCount)/Double.parseDouble(totalCount))*100;

    	value=""+singleCount;
    	
    	break;}
    case 4:
    	if(doubleCount==null ||doubleCount.length()==0 || doubleCount.equalsIgnoreCase("null")){
    		doubleCount="0";

    	}
    	percent = (Double.parseDouble(doubleCount)/Double.parseDouble(totalCount))*100;
    	value=""+doubleCount;
    	
    	break;
    case 5:
    	if(tripleCount==null || tripleCount.length()==0 || tripleCount.equalsIgnoreCase("null")){
    		tripleCount="0";

    	}
    	percent = (Double.parseDouble(tripleCount)/Double.parseDouble(totalCount))*100;
    	value=""+tripleCount;
        break;
    case 6:{
    	//Best Word
    	if(!bestWord.equalsIgnoreCase("0")){
    		value=""+bestWord;
    	}
    	else
    	{
    		value+="N/A";
    	}
    	break;
    }
    case 7: {
    	// Top word
    	if(words.size()>0){
    		value=""+words.get(0).getWord();
    	}
    	else{
    		value+="N/A";
    	}
    	break;
    }
    case 8: {
    	// Average word value
    	value=""+averageValue;
    	break;
    }
    case 9:
        //Average time/turn
    	value=""+averageTurn;
    	break;
    
     case 10:{
     	value=""+turnCount;
     	break;
     }
     case 11:

     	//Elapsed time
		 try {
			 float f;
			 // The parsed duration is truncated to whole seconds for choosing the format; under 60
			 // the original text is shown, so "42.5" gives "42.5s", as does any negative value.
			 f = Float.parseFloat(duration);
			 int duration_seconds = (int)f;
			 int seconds = 0;
			 int minutes = 0;
			 int hours = 0;


			 if (duration_seconds <= 59) {
				 value = duration + "s";
			 } else if (duration_seconds >= 60 && duration_seconds <= 3599) {
				 // Example: 125 seconds gives 125 % 60 = 5 and 125 / 60 = 2, so "2m 5s"; below
				 // 3600 the minutes are already under 60.
				 seconds = (duration_seconds % 60);
				 minutes = (duration_seconds / 60 );
				 int min = minutes % 60;
				 value = min + "m " + seconds + "s";
			 } else if (duration_seconds >= 3600) {
				 // Example: 3725 seconds gives 5 seconds, 62 minutes, so 2 minutes and 1 hour: "1h
				 // 2m 5s".
				 seconds = (duration_seconds % 60);
				 minutes = (duration_seconds / 60);
				 int mins = minutes % 60;
				 hours = (minutes / 60);
				 value = hours + "h " + mins + "m " + seconds + "s";
			 }
		 }
		 catch(Exception e){
			 // A duration that does not parse is logged and the slot returns "".
			 MainActivity.logError(e);
		 }

	    	
     	break;

 	case 12:
     	//Bingo score
     	value=""+bingoScore;
     	break;
 	case 13:
     	// Extra score
     	value=""+extraScore;
     	break;
    case 14:
    	//Total bonus

    	value=""+totalBonus;
    	break;
    case 15:
    	
    	//Board total
    	value=""+boardTotal;
    	break;
    case 16:
    	//Double word score
    	if(doubleWordScore==null ||doubleWordScore.length()==0 || doubleWordScore.equalsIgnoreCase("null")){
    		doubleWordScore="0";

    	}
    	// Share of boardTotal as a rounded percentage without a sign: doubleWordScore "30" over
    	// boardTotal "120" gives "25"; both at the default "0" give NaN, which rounds to "0".
    	value=""+String.valueOf(Math.round((Double.parseDouble(doubleWordScore)/Double.parseDouble(boardTotal))*100));

    	break;
    case 17:
    	//Triple word Score
    	if(tripleWordScore==null|| tripleWordScore.length()==0 || tripleWordScore.equalsIgnoreCase("null")){
    		tripleWordScore="0";

    	}
    	value=""+String.valueOf(Math.round((Double.parseDouble(tripleWordScore)/Double.parseDouble(boardTotal))*100));

        break;
    case 18:
    	//Double letter score
    	if(doubleLetterScore==null ||doubleLetterScore.length()==0 || doubleLetterScore.equalsIgnoreCase("null")){
    		doubleLetterScore="0";

    	}
    	value=""+String.valueOf(Math.round((Double.parseDouble(doubleLetterScore)/Double.parseDouble(boardTotal))*100));

    	break;
    case 19:
    	//Triple letter score
    	if(tripleLetterScore==null ||tripleLetterScore.length()==0 || tripleLetterScore.equalsIgnoreCase("null")){
    		tripleLetterScore="0";

    	}
    	value=""+String.valueOf(Math.round((Double.parseDouble(tripleLetterScore)/Double.parseDouble(boardTotal))*100));

    	break;
    case 20:
    	// Bingos
    	value=""+bingos;
    	break;

    case 21:
        //Challenges
    	value=""+challenges;
    	break;
    
     case 22:
     	//Penalties
     	value=""+penalties;
     	break;

    case 23:{
    	//Top score
    	if(words.size()>0){
    		value =""+words.get(0).getScore();
    	}
    	else{
    		value+="N/A";
    	}
    	break;
    }
 	case 24:
     	//Last word
     	if(lastWord==null ||lastWord.length()==0 || lastWord.equalsIgnoreCase("null")){
     		// The "N/A" is stored in lastWord as well, so it stays until setLastWord is called
     		// with a non-null word.
     		lastWord="N/A";
     		value =""+lastWord;
     	}
     	else
     	{
     		value =""+lastWord;
     	}

     	break;

 	case 25:
     	//Last score
     	value=""+lastScore;
     	break;
 	case 26:
     	//Pass score
     	if(passScore==null ||passScore.length()==0 || passScore.equalsIgnoreCase("null")){
     		passScore="0";

     	}
     	value=""+passScore;
     	break;
    case 27:
     	//Exchange score	
     	value=""+exchangeScore;
     	
     	break;

	}
	   
	   
	   
   return value;
}

/**
 * Slots 0 to 6, with slot 6 the bonus count; other slots give "".
 */
public String getLetterCountAt(int i)
{
		String value="";
	
	switch(i)
	{
    case 0:
        
        value=""+gameScore;
        break;
    case 1:
    	
    	value=""+maxScore;
        break;
    case 2:
    	value=""+totalCount;
    	break;
    case 3: {
    	if(singleCount==null || singleCount.length()==0 || singleCount.equalsIgnoreCase("null")){
    		singleCount="0";

    	}

    	value=""+singleCount;
    	
    	break;
    }
    case 4:
    	if(doubleCount==null || doubleCount.length()==0 || doubleCount.equalsIgnoreCase("null")){
    		doubleCount="0";

    	}
    	value=""+doubleCount;
    	
    	break;
    case 5:
    	if(tripleCount==null ||tripleCount.length()==0 || tripleCount.equalsIgnoreCase("null")){
    		tripleCount="0";

    	}
    	value=""+tripleCount;
   
    	break;
    case 6:
    	if(bonusCount==null || bonusCount.length()==0 || bonusCount.equalsIgnoreCase("null")){
    		bonusCount="0";
    	}
    	value=""+bonusCount;
    	break;
}
	   
	   
	   
   return value;
}
 
 
 /**
  * Reports only whether both times are set; their values are not checked.
  */
 public boolean isTimed()
 {
   return (startTime!=null && endTime!=null);
 }

 public boolean isComplete()
 {
     return complete;
 }

 /**
  * boardSize and percent are left as they are, and bingoScore becomes null, so getDetail(12)
  * returns the text "null" until setBingoScore stores a non-empty value.
  */
 public void reset()
 {
	 	title=null;

   		gameScore = "0.00";
   		maxScore = "0.00";
   		level = "0";
   		totalCount = "0";
   		singleCount = "0";
   		doubleCount = "0";
   		tripleCount = "0";
   		bonusCount = "0";
   		turnCount = "0";
   		averageValue = "0.00";
   		duration = "0.00";
   		averageTurn = "0.00";
   		bestWord = "0";
   		startTime = null;
   		endTime = null;
   		complete = false;
   		if(words.size()>0){
   			words.removeAllElements();
   		}
   		description=null;
   		bingoScore=null;
   		
   		totalBonus="0";
   		boardTotal="0";
   		doubleWordScore="0";
   		tripleWordScore="0";
   		doubleLetterScore="0";
   		tripleLetterScore="0";
   		bingos = "0";
   		challenges ="0";
   		penalties="0";
   		lastWord=null;
   		lastScore="0";
   		passScore="0";
   		exchangeScore="0";
		extraScore = "0";
		handScore="0";
   		rackScore="0";
   		timeLeft="0";

   
 }
 
	public void setExchangeScore(String exchangeScore){
		if(exchangeScore!=null){
			this.exchangeScore=exchangeScore; 
		}
	} 

	public void setPassScore(String passScore){
		if(passScore!=null){
			this.passScore=passScore; 
		}
	} 

	public void setBoardTotal(String boardTotal){
		if(boardTotal!=null){
			this.boardTotal=boardTotal;
		}
	}

	/**
	 * Null or empty input is ignored, keeping the previous average.
	 */
	public void setAverageTurn(String averageTurn) {
	    if(averageTurn != null && averageTurn.length()>0){
		   this.averageTurn = averageTurn;
		}
     }

	public void setAverageValue(String averageValue)
    {
		if(averageValue!=null && averageValue.length() > 0){
		  this.averageValue = averageValue;
		}
    }

	public void setDuration(String duration)
    {
		if(duration!=null && duration.length() > 0 ){
		  this.duration = duration;
		}
    }
  
	public void setMaxScore(String maxScore)
    {
		this.maxScore = maxScore;
    } 
 
 	public void setExtraScore(String extraScore){
 		this.extraScore=extraScore;
 	}

	/**
	 * An empty string is ignored, while a null argument throws a NullPointerException from the
	 * equalsIgnoreCase call.
	 */
	public void setBestWord(String bestWord){
		if(!bestWord.equalsIgnoreCase("")){	
			this.bestWord = bestWord;
		}
	}
    
	public void setGameScore(String gameScore){
		this.gameScore = gameScore;
	}	  
	public void setBonusCount(String bonusCount){
		if(bonusCount!=null ){
			this.bonusCount=bonusCount;
		}
	}
  
 
}
