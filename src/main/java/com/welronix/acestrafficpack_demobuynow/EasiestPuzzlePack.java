/*
 * Builds a fixed puzzle pack and picks a board factory for each puzzle number. The constructor
 * sets the inherited name from a text lookup. It then appends eighty Puzzle objects, each made
 * from a fixed string and an integer, to the inherited puzzles list, so list position follows the
 * order written here. updateGridNodeFactory checks the puzzle number against 20 and the runtime
 * type of the current factory. It returns a new factory only when that type should change, and
 * null otherwise.
 */
package com.welronix.acestrafficpack_demobuynow;

/**
 * Holds no fields of its own; name and puzzles come from PuzzlePack and are filled by the
 * constructor below.
 */
public class EasiestPuzzlePack extends PuzzlePack
{
	/**
	 * Returns a replacement factory for the given puzzle number, or null when none is made. For
	 * example, 20 with a plain GridNodeFactory gives a new GravelBoardFactory, 19 with a
	 * GravelBoardFactory gives a new GridNodeFactory, and 19 with a plain GridNodeFactory gives
	 * null.
	 */
	@Override
	public GridNodeFactory updateGridNodeFactory(GridNodeFactory factory, int puzzleNumber)
	{
        // At 20 and above, any factory that is not a GravelBoardFactory is replaced, including a
        // ParkingLotFactory or a null argument, since instanceof is false for null.
        if(puzzleNumber >= 20) 
        {	
        	// later puzzles use the gravel board
        	if ( !(factory instanceof GravelBoardFactory))
        		return new GravelBoardFactory();
        }
        else
        {
            // Below 20, only gravel and parking-lot factories are swapped back to a plain
            // GridNodeFactory. Any other factory, or null, falls through to the null return.
            if((factory instanceof GravelBoardFactory) || (factory instanceof ParkingLotFactory))
            	return new GridNodeFactory();
        }
		// Reached when the factory already matches its range, including 20 and above with an
		// existing GravelBoardFactory.
		return null;
	}

	/**
	 * Fills the pack once at construction, and nothing here clears the list first. Building
	 * another instance makes a separate list only if PuzzlePack gives each instance its own list.
	 */
	public EasiestPuzzlePack()
	{
		// new String wraps the looked-up text so name refers to a distinct String object rather
		// than the one returned by getTextString.
		name = new String(TrafficPackApplication.getTextString("Novice","PUZZLE_PACK_1_STR"));

		// The first block holds ten entries and the next block ten more, so together they take
		// list positions 0 to 19 in insertion order.
		puzzles.add(new Puzzle("6X6nX00^0Xn000|00n()0u00En0<->00n000000nX0000Xn",1));
		puzzles.add(new Puzzle("6X6nX<><>Xn00^^0^n()uu0uEn000<->n000000nX0000Xn",2));
		puzzles.add(new Puzzle("6X6nzEzzzznX0000Xn<><>0^n0A000|n0V0^0un<->u<>nX<->0Xn",3));
		puzzles.add(new Puzzle("6X6nX0^00Xn00|<>0n<>u000n0()^^^En0<>||unX<>uuXn",3));
		puzzles.add(new Puzzle("6X6nX00^0Xn000u<>n^00^^^n|()uuuEnu0<->0nX0<>0Xn",3));
		puzzles.add(new Puzzle("6X6nzzEzzznX<>^0Xn<->|0^n^00u^|n|000uunu^A<>0nXuV<>Xn",3));
		puzzles.add(new Puzzle("6X6nX00<>Xn^<-><>nu0^0<>n()u00^En0<->0unX<>00Xn",11));
		puzzles.add(new Puzzle("6X6nX0<->Xn00<><>n0^0()^En0u0<>un00^^<>nX0uu0Xn",8));		
		puzzles.add(new Puzzle("6X6nzzzEzznX^000Xn^|00<>nuu<->^n0<>00un000A00nX<>V0Xn",10));
		puzzles.add(new Puzzle("6X6nX<->0Xn^^0<->nuu<>^0n()^^|^En00uuuunX0000Xn",8));

		// Second block of ten; moving, adding or removing any line here shifts the list position
		// of every later entry.
		puzzles.add(new Puzzle("6X6nzzzEzznX0<>^Xn<><>u0n^00A<>n|00V00nu^<>00nXu000Xn",9));
		puzzles.add(new Puzzle("6X6nX<->0Xn()^^0^En00u|^|n^00uuunu^00<>nXu0<>Xn",9));
		puzzles.add(new Puzzle("6X6nzzzEzznX0<>0Xn^<><>^n|^00^|nuu00uun<>^A<>nX0uV0Xn",10));
		puzzles.add(new Puzzle("6X6nX<->0Xn00<>00n00^<>^n00u<>|n0^()^uEnXu00uXn",10));
		puzzles.add(new Puzzle("6X6nX^^00Xn0uu000n000<>^n0<->0un()^^^0EnX0uuuXn",10));
		puzzles.add(new Puzzle("6X6nzzzEzznX^<>0Xn^|^<>0nuu|<>0n<>u000n<->A00nX<>V0Xn",11));
		puzzles.add(new Puzzle("6X6nX0^<>Xn()u000En0^00<>n^u<->^nu0^<>unX0u<>Xn",10));
		puzzles.add(new Puzzle("6X6nX<>^^Xn0<>||^n()0uuuEn<>^000n00|<>0nX0u00Xn",8));
		puzzles.add(new Puzzle("6X6nX<>^0Xn<->|0^n0()u0uEn000000n00^<->nX0u<>Xn",12));
		puzzles.add(new Puzzle("6X6nzzEzzznX0<>^Xn^^A^u0nuuVu<>n000<->n0000^0nX<>0uXn",10));

		// Block of five entries, starting at list position 20.
		puzzles.add(new Puzzle("6X6n<><>^0n<->0|0n0^()u0En0u^^00n0^||00n0uuu<>n",14));
		puzzles.add(new Puzzle("6X6n<->^00n<>0u<>n^<->^0n|0()u0Enu00^<>n<->u00n",14));
		puzzles.add(new Puzzle("6X6nzzEzzzn0<>000n<><>^^n^^<>||n|uA0uunu0V^<>n<->u00n",12));
		puzzles.add(new Puzzle("6X6n<->^00n000|<>n()0u^0En0<->|0n00^0u0n00u<>0n",13));
		puzzles.add(new Puzzle("6X6nzzzEzzn^^<><>nuu0<>^n^^^<>unuu|A<>n<>uV^0n00<>u0n",14));

		// Block of fourteen entries, at positions 25 to 38.
		puzzles.add(new Puzzle("6X6n^^<><>nuu<->0n^<>000nu()0^^En<>00||n<->0uun",12));
		puzzles.add(new Puzzle("6X6nzzEzzzn<->^0^n000u^|n^^<>|un||<>u0nuuA^<>n00Vu00n",12));
		puzzles.add(new Puzzle("6X6nzzzEzzn0<><>^n0<>A0un000V<>n0^0<>0n0|^<->n0uu000n",15));
		puzzles.add(new Puzzle("6X6nzzzEzzn0<><>^n<><>^un00<>|^n^00Auun|^0V<>nuu<><>n",12));
		puzzles.add(new Puzzle("6X6n00^<>0n^0u0^^nu()0u|En^<><>unu00^^0n<->uu0n",15));
		puzzles.add(new Puzzle("6X6n0000^0n<>00|^n^()0uuEnu<><>^n^^0<>unuu0<->n",15));
		puzzles.add(new Puzzle("6X6n<><>00n0^^<>0n^uu000n|^()^^Enuu00||n<>00uun",16));
		puzzles.add(new Puzzle("6X6n^<->00n|00^<>nu<>u<>n()^^^^En0^uu||n0u00uun",13));
		puzzles.add(new Puzzle("6X6nzzEzzzn<>000^n0^000|n^u<->un|^0000nuuA^<>n<>Vu00n",12));
		puzzles.add(new Puzzle("6X6nzzEzzzn0^0<->n0|0000n0u<>00n<->^0^n^0Au0unu0V<->n",12));
		puzzles.add(new Puzzle("6X6nzzzEzzn000<>0n0^<->0n0u^A00n<>uV00n<>^<>^n00u00un",13));
		puzzles.add(new Puzzle("6X6nzzzEzzn0<>0^0n0^<>u0n0|^0<>n0uu<->n^<>A00nu00V00n",12));
		puzzles.add(new Puzzle("6X6n<->0^0n^<>0|0nu^()u0En^u^<>0nu^u<>0n0u<->0n",21));
		puzzles.add(new Puzzle("6X6n<>0^<>n<->u^0n^^()u^Enuu<->un00000^n<><>0un",13));

		// Block of fourteen entries, at positions 39 to 52.
		puzzles.add(new Puzzle("6X6n^00000n|^<><>nuu^<>0n()u0^0En0000|^n<->0uun",14));
		puzzles.add(new Puzzle("6X6n^^00<>nuu<->0n<>00^0n()0^u^En^00u^|nu<->uun",12));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^0<->n0u00^^n<><>uun00^A<>n00uV00n000000n",12));
		puzzles.add(new Puzzle("6X6nzzEzzzn^0<><>nu^<><>n^uA<>^nu0V00un<->^^^n000uuun",14));
		puzzles.add(new Puzzle("6X6nzzEzzzn0<>000n0<><>0n0000^^n<><>uun00A<>^n00V<>un",14));
		puzzles.add(new Puzzle("6X6n00^^<>n00|u^^n()u0u|En0^<->un0|0000n0u<->0n",15));
		puzzles.add(new Puzzle("6X6n00<>0^n^<>^^|nu()uuuEn00^^00n00uu<>n00<><>n",14));
		puzzles.add(new Puzzle("6X6n0<>0^0n<><>u0n00^^<>n()|u00En^^u<>0nuu<->0n",16));
		puzzles.add(new Puzzle("6X6nzzEzzzn<->000n<>00^0n^<->|^nu00^uun<>A|00n00Vu<>n",13));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^^n0000uun<>0000n0^<><>n0|A^00n0uVu00n",16));
		puzzles.add(new Puzzle("6X6nzzzEzzn<><>^^n^<->uunu^^<>^n0uu00un000A<>n<->V00n",12));
		puzzles.add(new Puzzle("6X6nzzzEzzn0000^^n0<>0uun^^00^^nuu<>uun^^^A<>nuuuV<>n",14));
		puzzles.add(new Puzzle("6X6n00<>^^n000^|un^()uu^Enu0<>0un^00^<>nu<>u<>n",13));
		puzzles.add(new Puzzle("6X6n^^<><>nuu<><>n()0^^^En000uuun00<>^0n<>00u0n",12));

		// Block of thirteen entries, at positions 53 to 65.
		puzzles.add(new Puzzle("6X6n^<><>^nu000^|n<->^|un()^uu0En00u<->n<><>00n",15));
		puzzles.add(new Puzzle("6X6n<>^<>0n00u<>0n<><>^0n0()0|0En0000u^n00<->un",13));
		puzzles.add(new Puzzle("6X6nzzEzzzn0<>000n^<->0^n|00^0unu00|<>n<>Au00n00V<->n",13));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<>0^n0u0A0un0<>V<>n0^^<->n0u|000n<>u000n",12));
		puzzles.add(new Puzzle("6X6nzzzEzzn^<><>0nu0<->0n000A00n<>^V00n<>|<>0n<>u<>0n",13));
		puzzles.add(new Puzzle("6X6n0^<><>n0u<><>n()^^00En<>uu^^n0^<>uun0u<>00n",16));
		puzzles.add(new Puzzle("6X6n00^<->n00|<>0n()u^00En0<>u<>n0^<->^n0u<->un",15));
		puzzles.add(new Puzzle("6X6n00000^n^<->0unu0000^n()^00uEn00u^<>n<->u00n",13));
		puzzles.add(new Puzzle("6X6nzzEzzzn^^<><>nuu00^0n0000|^n<->^uun^^Au<>nuuV000n",13));
		puzzles.add(new Puzzle("6X6n0^00^0n0|<>u0n0u0^<>n()0|00En^00u0^nu<><>un",15));
		puzzles.add(new Puzzle("6X6nzzEzzzn0^0<>0n^u0<>^nu<->^|n<><>uun00A0<>n00V000n",17));
		puzzles.add(new Puzzle("6X6n^<><>0nu<>^<>n()0|^^En000uuun0<->^0n00<>u0n",12));
		puzzles.add(new Puzzle("6X6nzzzEzzn<->000n^0<>0^n|0^00unu0u<->n<->A^0n000Vu0n",12));

		// Block of six entries, at positions 66 to 71.
		puzzles.add(new Puzzle("6X6n000^00n00^|^^n()uuuuEn^0000^n|^<>0unuu<->0n",18));
		puzzles.add(new Puzzle("6X6n^<->00nu00<->n()0^0^En<->u0|n<><>0un000000n",15));
		puzzles.add(new Puzzle("6X6nzzEzzzn0000^0n<><>|^n<>00uun000^<>n^0Au0^nu0V<>un",18));
		puzzles.add(new Puzzle("6X6n<><>00n000^<>n0^0u00n^|()^0En|u00|0nu<->u0n",14));
		puzzles.add(new Puzzle("6X6n<>^0^0n00u0|^n()^0uuEn00u<>0n^^<>00nuu<><>n",19));
		puzzles.add(new Puzzle("6X6n0^00^0n0u0^|^n0()uuuEn<>^^<>n^0uu<>nu<->00n",15));

		// Final block of eight entries, at positions 72 to 79, which brings the pack to eighty
		// puzzles.
		puzzles.add(new Puzzle("6X6nzzzEzzn<>0<>0n^^<->0nuu0A^0n^<>Vu0nu0^<->n00u000n",18));
		puzzles.add(new Puzzle("6X6n^^<><>nuu^<->n()|00^En^0u0^|nu<>0uun0<>000n",13));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>0^n<->00|n<>000un^0<><>n|0A000nu0V000n",14));
		puzzles.add(new Puzzle("6X6nzzzEzzn^00<>0nu00<->n<->A00n<>0V^0n<><>|0n0000u0n",12));
		puzzles.add(new Puzzle("6X6n<><>0^n<>^00un00u()^En0<->0un00^^<>n<>uu<>n",15));
		puzzles.add(new Puzzle("6X6n0^<><>n0u<>^^n()^0|uEn00u0u^n^^000unuu<><>n",12));
		puzzles.add(new Puzzle("6X6n<><>^0n0000u0n0^<->^n^u()^|Enu^^0uun0uu<->n",17));
		puzzles.add(new Puzzle("6X6n<->00^n<->00un()^00^En^0u00unu0^000n<>u0<>n",12));
	}
}
