/*
 * Defines a puzzle pack that supplies a grid node factory and a fixed list of puzzles. The
 * constructor names the pack through a text lookup. It then appends each puzzle, in a fixed order,
 * to the inherited puzzles list as a layout string paired with an integer, and the comment above
 * each add repeats that integer. updateGridNodeFactory hands out a new ParkingLotFactory only when
 * the factory passed in is not one already. firstPuzzleNumber reports a constant.
 */
package com.welronix.acestrafficpack_demobuynow;

/**
 * Extends PuzzlePack, whose name field and puzzles list the constructor fills, and overrides
 * updateGridNodeFactory to pick the factory type for this pack.
 */
public class EasierPuzzlePack extends PuzzlePack{
	
	/**
	 * Returns 80 no matter how many puzzles the constructor adds or what their integers are, so it
	 * does not depend on the list.
	 */
	public int firstPuzzleNumber(){
		return 80;
	}

	/**
	 * Returns a new ParkingLotFactory unless the given factory already is one, in which case null is returned.
	 */
	@Override
	public GridNodeFactory updateGridNodeFactory(GridNodeFactory gridNodeFactory, int puzzleNumber) {
		
		//make a new ParkingLot factory if needed.
		if(!(gridNodeFactory instanceof ParkingLotFactory)){
			// instanceof is false for null, so a null argument is replaced with a new
			// ParkingLotFactory in the same way as any factory of another type.
			gridNodeFactory = new ParkingLotFactory();
		}
		else{
			// Here a null result is the only sign that the factory already held is of the wanted
			// type, so callers must not treat null as a usable factory.
			gridNodeFactory = null;
		}
		
		// For example, passing a ParkingLotFactory gives null, while passing null or any other
		// factory gives a newly made ParkingLotFactory and never the object that was passed in.
		return gridNodeFactory;
	}

	public EasierPuzzlePack() {
		// The body uses the name and puzzles members right after this call, so whatever PuzzlePack
		// sets up for them has to be in place by the time super() returns.
		super();
		
		// getTextString is given a literal and a key, and new String wraps the result in a
		// separate String object with the same characters. The puzzles below are appended in
		// source order, so a puzzle's position in the list follows its place in this constructor
		// rather than its integer. For instance, the first add carries 17 and the second carries
		// 20, yet they sit at the first and second positions.
		name = new String(TrafficPackApplication.getTextString("Amateur", "PUZZLE_PACK_2_STR"));
		
		//17
		puzzles.add(new Puzzle("6X6n^<><->nu0<>^0n00^0u^n()|00|En0^u0^un0uXxu0n", 17));
		//20
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n0^00u^n0u<->un^<><>^n|0A00unu0V000n", 20));
		//15
		puzzles.add(new Puzzle("6X6nzEzzzzn^<><>^nu<>00|n0A0^0un^V0u<>nu00<->n00Xx00n", 15));
		//22
		puzzles.add(new Puzzle("6X6n00^<>^n0^u0^un0u()u^En0<->^un000^u0n0<>u<>n", 22));
		//20
		puzzles.add(new Puzzle("6X6nzzzEzzn000000n^<><>^nu0<>^|n^^<>uunuu0A<>n<>0V00n", 20));
		//14
		puzzles.add(new Puzzle("6X6n^^0000nuu<->^n<><>^un()00|^En<>00uun000<>0n", 14));
		//17
		puzzles.add(new Puzzle("6X6n<->00^n<>^00un^0u0^^nu^()uuEn^|0^<>nuu0u00n", 17));
		//18
		puzzles.add(new Puzzle("6X6n<><>^^n<->0||n()^0uuEn0^u<>0n0|0000n0u<><>n", 18));
		//21
		puzzles.add(new Puzzle("6X6n<->00^n00^00|n<>u0^un()^0u0En^^u0^0nuu<>u0n", 21));
		//17
		puzzles.add(new Puzzle("6X6n00^<->n00u000n<->^^^n()0uu|En^0000unu0<><>n", 17));
		//19
		puzzles.add(new Puzzle("6X6nzzzEzzn<>^00^n00u00un^0<><>n|<->^0nu0^Au0n<>uV00n", 19));
		//19
		puzzles.add(new Puzzle("6X6n0<>^<>n000u^0n0()^|0En<->uu0n00^<>0n00u000n", 19));
		//13
		puzzles.add(new Puzzle("6X6nzzEzzzn^<><>^nu^A00|n0uV^0un<->u00n^<->^^nu0Xxuun", 13));
		//19
		puzzles.add(new Puzzle("6X6n^^^<>0n||u000nuu()^0En<>00u^n0000^|n<><>uun", 19));
		//22
		puzzles.add(new Puzzle("6X6nzzEzzzn^<->0^nu0A<>|n<>V^0un0<>u<>n000^<>n<->u00n", 22));
		//14
		puzzles.add(new Puzzle("6X6nzzEzzzn0^0000n^u0<>0nu^<>^^n0u<>uun<>A^<>n<>Vu<>n", 14));
		//18
		puzzles.add(new Puzzle("6X6nzzzEzzn0000<>n000<->n0^<->^n0u<->un0<>A0^n000V0un", 18));
		//12
		puzzles.add(new Puzzle("6X6nzzzEzzn^0<->0nu0^<>^n<>u0^|n<->0uun000A00n000V<>n", 12));
		//21
		puzzles.add(new Puzzle("6X6nzzEzzzn<>0000n^^0<>0nuu<><>n^^<>^0nuuA0|0n<>V0u0n", 21));
		//14
		puzzles.add(new Puzzle("6X6n^0<>00nu0<->0n()0^^0En<->u|0n0^<>u0n0u0000n", 14));
		//19
		puzzles.add(new Puzzle("6X6n^^0<->nu|0<>^n^u()^|Enu<->uun00^<->n<>u000n", 19));
		//20
		puzzles.add(new Puzzle("6X6n0^<->0n0u<><>n<->^^0n^()u|^En|0^0u|nu0u<>un", 20));
		//25
		puzzles.add(new Puzzle("6X6n^^<><>nuu0^<>n()0u^0En0<->|0n00^0u^n00u<>un", 25));
		//19
		puzzles.add(new Puzzle("6X6nzzzEzzn^00<>0nu0<>^^n<>^0uun00u<->n000A0^n<->V0un", 19));
		//19
		puzzles.add(new Puzzle("6X6nzzEzzzn^^0000nuu<>0^n<->^^un^00u|^nu0A^uun<>Vu00n", 19));
		//17
		puzzles.add(new Puzzle("6X6n0^<->0n0u0<->n<->00^n()^00uEn00u0^^n<->0uun", 17));
		//12
		puzzles.add(new Puzzle("6X6nzzzEzzn^<><>^nu^<->|n^u0A0unu00V00n<><>^0n<><>u0n", 12));
		//19
		puzzles.add(new Puzzle("6X6n^^<><>nuu<->0n()^000En^^u<>0nuu<>^0n<>00u0n", 19));
		//14
		puzzles.add(new Puzzle("6X6n<>0<>^n()^00uEn00|^00n<>uu00n0^<><>n0uXx00n", 14));
		//14
		puzzles.add(new Puzzle("6X6nzzzEzzn000<>^n0^0<>un^|0A<>n|u0V0^nu<->^|n<>Xxuun", 14));
		//22
		puzzles.add(new Puzzle("6X6n<>^<>0n00u<->n<->^^0n^()u|0En|000u0nu0<->0n", 22));
		//17
		puzzles.add(new Puzzle("6X6n000^<>n<->u^^n^^()u|En||^<>unuu|^00n00uu<>n", 17));
		//14
		puzzles.add(new Puzzle("6X6nzzEzzzn^<->00nu<->^^n<>A0u|n00V^0un000|<>n<->u00n", 14));
		//24
		puzzles.add(new Puzzle("6X6nzzEzzzn<->0^0n<>A0u0n00V0<>n^<->0^n|<>^0unu00u<>n", 24));
		//16
		puzzles.add(new Puzzle("6X6n^0^0<>n|0u000nu0()^^En<->^uun000u^^n<><>uun", 16));
		//20
		puzzles.add(new Puzzle("6X6n^^<><>nu|0000n0u^^<>n()uu^0En<><>|0n0000u0n", 20));
		//18
		puzzles.add(new Puzzle("6X6n<>00^^n<>00|un0^()u0En0u0^<>n0<>u<>n0<><>0n", 18));
		//19
		puzzles.add(new Puzzle("6X6nzzzEzzn00^<->n<>u000n^000<>n|^<->^nuu0A^|n<->Vuun", 19));
		//19
		puzzles.add(new Puzzle("6X6n^()00^Enu<>00|n^^<>0unuu^^<>n<>uu00n<>Xx<>n", 19));
		//20
		puzzles.add(new Puzzle("6X6n<>0^^^n^^^uu|nuuu()uEn^00^00nu00u<>n00Xx00n", 20));
		//16
		puzzles.add(new Puzzle("6X6nzzEzzzn000^<>n<->u0^n0<->^|n<>A0uun00V0<>n<>Xx00n", 16));
		//13
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<><>n^|00<>nuu^<>^n<>uA0un00^V<>n00u000n", 13));
		//17
		puzzles.add(new Puzzle("6X6n<><>^^n^00^uun|()u00Enu0^<>0n00u^00n<->u00n", 17));
		//17
		puzzles.add(new Puzzle("6X6nzzEzzzn<>0000n^<><>0n|<>0^0nu<>^u0n<>A|00n00Vu<>n", 17));
		//18
		puzzles.add(new Puzzle("6X6nzzzEzzn<><>^^n<><>uun^0<->^nu0^A0un^^uV<>nuu<><>n", 18));
		//25
		puzzles.add(new Puzzle("6X6n0<>0^0n<><>|0n^()^u0Enu0^u<>n00u<>^n<>000un", 25));
		//20
		puzzles.add(new Puzzle("6X6n^00<>0nu0^<>0n^^u00^nuu()^uEn<->0|^n<->0uun", 20));
		//20
		puzzles.add(new Puzzle("6X6n^00^^0nu<>u|^n()^^uuEn0^uu00n0u^00^n00u<>un", 20));
		//19
		puzzles.add(new Puzzle("6X6n<>^<>0n^^u<>0n||0000nuu()^0En<->0|0n0<>0u0n", 19));
		//13
		puzzles.add(new Puzzle("6X6n00^<->n^0u^^^nu()uuuEn^<>^^^nu^0u||n0uXxuun", 13));
		//15
		puzzles.add(new Puzzle("6X6nzzEzzzn^000<>nu00<>^n^<->^|nu^A^uun0uVu<>n00Xx00n", 15));
		//24
		puzzles.add(new Puzzle("6X6n000^0^n<->u0|n()^00uEn<>u000n^0<><>nu<->00n", 24));
		//24
		puzzles.add(new Puzzle("6X6n<->000n0^<>0^n^u000un|()^0^Enu0^|^un<>uuu0n", 24));
		//21
		puzzles.add(new Puzzle("6X6nzzEzzzn0^<->^n0u<>^un^<>^u0nu00|<>n^0Au0^nu0V<>un", 21));
		//12
		puzzles.add(new Puzzle("6X6n<->00^n<>000|n()000uEn^^<><>nu|^0<>n0uu<->n", 12));
		//14
		puzzles.add(new Puzzle("6X6n<>^^00n<>u|^^n^()uuuEn|<->0^nu0000un000000n", 14));
		//22
		puzzles.add(new Puzzle("6X6nzzzEzzn0<->^^n^0<>uun|00000nu^^<->n0u|A00n00uV00n", 22));
		//23
		puzzles.add(new Puzzle("6X6nzzzEzzn0<->0^n0^<->un0u<><>n0<>A^0n^0^Vu0nu0u<->n", 23));
		//20
		puzzles.add(new Puzzle("6X6n000^^0n<>0u|0n^^()u0Enu|^000n^uu<>0nu<><>0n", 20));
		//22
		puzzles.add(new Puzzle("6X6n<->^^0n<>^uu0n()u000En00^000n^^u<>0nuu<><>n", 22));
		//17
		puzzles.add(new Puzzle("6X6n0^^<>0n0uu^<>n^()u^^Enu00^|un^00uu^nu<->0un", 17));
		//22
		puzzles.add(new Puzzle("6X6nzzzEzzn00<><>n00<><>n<>^0<>n0^u<>^n0u^A0|n<>uV0un", 22));
		//15
		puzzles.add(new Puzzle("6X6nzzEzzzn<->00^n<><>0un00A<->n^0V000n|<>0<>nu<>000n", 15));
		//12
		puzzles.add(new Puzzle("6X6n^^<->0n|u0000nu<->0^n()^^^|En<>|uuun00u000n", 12));
		//12
		puzzles.add(new Puzzle("6X6n00^000n00u<->n<->0^0n^()0|0Enu000u0n00<->0n", 12));
		//13
		puzzles.add(new Puzzle("6X6nzzEzzzn000^<>n^00u^0nu<->u^n^<><>unu0A<>0n00V000n", 13));
		//12
		puzzles.add(new Puzzle("6X6nzzEzzzn0000^0n<->0|^n00A0uun^^V<>^nuu<>0un000000n", 12));
		//12
		puzzles.add(new Puzzle("6X6nzzEzzzn0<>0^0n<->0u^n0<><>un0^A<>0n0uV000n0<>000n", 12));
		//14
		puzzles.add(new Puzzle("6X6n00^<->n00u^^0n0()|u0En0<>u<>n0^<>0^n0u<>0un", 14));
		//12
		puzzles.add(new Puzzle("6X6n<><>^0n0000|0n()0^u0En0^0u<>n0u<->0n0<><>0n", 12));
		//14
		puzzles.add(new Puzzle("6X6n00^^<>n<>|u0^n0^u()uEn0u<><>n<>000^n<->00un", 14));
		//24
		puzzles.add(new Puzzle("6X6n<>0^^^n<->uuun()^00^En<>u00un^0^0<>nu0u0<>n", 24));
		//23
		puzzles.add(new Puzzle("6X6n^0<><>nu0<><>n()^0^^En<>u0uun0^<->^n0u<>0un", 23));
		//22
		puzzles.add(new Puzzle("6X6n<><>^0n<>^^u0n()|u00En^0u00^nu<>00|n<->00un", 22));
		//12
		puzzles.add(new Puzzle("6X6n000^00n<->u00n00^<>0n()|000En0^u00^n0u<>0un", 12));
		//12
		puzzles.add(new Puzzle("6X6nzzzEzzn000<>0n0<><>^n00<->un00^<>^n^0uA0unu<>V<>n", 12));
		//13
		puzzles.add(new Puzzle("6X6nzzzEzzn<>0<>^n^0<->unu<>A00n^^^V<>nuu|<>^n<>u00un", 13));
		//16
		puzzles.add(new Puzzle("6X6nzzzEzzn00<->^n0^0<>un0u^<->n<>|A^0n00uVu0n000<>0n", 16));
		//14
		puzzles.add(new Puzzle("6X6n<>^<>^n00u<>un0<>^<>n()^u^^En00u^uun000u<>n", 14));
		//16
		puzzles.add(new Puzzle("6X6n<>00^0n^^<>u0nuu^<->n()u00^En^^000unuu<><>n", 16));

	}
	
}
