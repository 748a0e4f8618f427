/*
 * Builds a fixed puzzle pack. It takes its display name from a text lookup, fills the inherited
 * puzzle collection with eighty hard-coded puzzles, and fixes the pack's first puzzle number at
 * 240. It also tells a caller which grid node factory to use. Callers get the pack only after the
 * constructor runs, so all eighty puzzles are already added by then. The pack always asks for a
 * GravelBoardFactory, whatever the puzzle number.
 */
package com.welronix.acestrafficpack_demobuynow;

/**
 * Keeps no state of its own. It fills the name and puzzles fields of PuzzlePack, since neither is
 * declared in this class, and overrides two of its methods.
 */
public class HardPuzzlePack extends PuzzlePack {

	/**
	 * Every instance gets the same name and the same eighty puzzles, because nothing here depends
	 * on arguments or on outside state other than the text lookup.
	 */
	public HardPuzzlePack() {
		// The lookup passes two string keys. Wrapping the result in new String gives the field its
		// own String object, and it throws a NullPointerException if the lookup returns null.
		name = new String(TrafficPackApplication.getTextString("Pro", "PUZZLE_PACK_4_STR"));
		// Each Puzzle takes a layout string and an integer. Nothing here checks either one, so a
		// bad entry only shows up once Puzzle or later code reads it. The entries are added one
		// after another in the order written.
		puzzles.add(new Puzzle("6X6n0<><>0n<><>^0n^()0|^Enu^<>uun0u^^<>n<>uu00n", 25));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n<>0^u0n000u<>n^^<>0^n||A<>unuuV<->n", 29));
		puzzles.add(new Puzzle("6X6nzzEzzzn^<><>^n|00<>unu<->^^n<>A0uun00V0<>n<><>00n", 29));
		puzzles.add(new Puzzle("6X6n00^^<>n^0uu^^nu()0|uEn<><>u0n0^<->0n0u<->0n", 28));
		puzzles.add(new Puzzle("6X6n<->^00n<->u0^n00^<>un()u0^^En^0<>|unu<->u0n", 26));
		puzzles.add(new Puzzle("6X6n^<>00^n|^<>0|nuu()0uEn<->^00n00^u00n00u<->n", 25));
		puzzles.add(new Puzzle("6X6n<><>^^n^<->uunu0^<>^n()|00uEn00u0<>n0<>0<>n", 28));
		puzzles.add(new Puzzle("6X6nzzEzzzn0<>0<>n^<->0^nu00^^|n<>Auuun00V^<>n0<>u00n", 30));
		puzzles.add(new Puzzle("6X6n0^<><>n0u<->^n()^^0uEn00uu<>n^0<>^0nu<->u0n", 27));
		puzzles.add(new Puzzle("6X6n<>0^<>n^00u00nu()^00En^<>u<>nu0^<>^n00u<>un", 27));
		puzzles.add(new Puzzle("6X6nzzEzzzn^<->^0nu0A0u^n^0V<>unu<><>^n<->^0un<->u00n", 29));
		puzzles.add(new Puzzle("6X6nzzEzzzn<->0^^n<>A0uun<>V<>^n^<><>unu<>000n<>0000n", 26));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n<>00u0n^^<><>nu|<>0^n0uA00|n<>V00un", 30));
		puzzles.add(new Puzzle("6X6n^<>^0^nu^^u0|n0uu()uEn<>^^00n00uu<>n0<><>0n", 29));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n<>00u0n^^<><>n||<>00nuuA000n<>V000n", 30));
		puzzles.add(new Puzzle("6X6nzzzEzzn^^<><>nuu^0<>n<>|000n<>uA0^n^<>V0|nu0<->un", 30));
		puzzles.add(new Puzzle("6X6n^<>^^0nu00u|^n()^0uuEn0^u<->n0u<><>n<><>00n", 29));
		puzzles.add(new Puzzle("6X6n^^0<>0nu|<>^0n0u()|0En<>^^u0n00uu<>n0<><>0n", 25));
		puzzles.add(new Puzzle("6X6n^<->0^nu0^00un()|00^En<>u<>un<->^^0n000uu0n", 25));
		puzzles.add(new Puzzle("6X6n0<><>0n00^^<>n()|u00En^^u<>^nuu<->|n<><>0un", 28));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^^<->n0uu000n<><>0^n^00<>|n|0^A0unu0uV<>n", 33));
		puzzles.add(new Puzzle("6X6nzzEzzzn^^<><>nuu<->0n<><>^^n0<>0|un00A0u0n00V<>0n", 31));
		puzzles.add(new Puzzle("6X6n^0<><>nu0<>^^n()^0uuEn<>u<>^n<->^0un000u00n", 30));
		puzzles.add(new Puzzle("6X6nzzzEzzn<>^00^n^^u00unuu<><>n<>^A00n00uV0^n0<><>un", 27));
		puzzles.add(new Puzzle("6X6nzzzEzzn<>^<>0n^0u<->nu^0000n^|<>^0nuu0A|^n<>0Vuun", 27));
		puzzles.add(new Puzzle("6X6nzzEzzzn<->0^0n0000u^n<>A<>un^0V<->nu<>^00n<>0u00n", 26));
		puzzles.add(new Puzzle("6X6nzzEzzzn0^0^<>n^u0u<>nu<->^0n^0<>u^nu0A<>|n<>V<>un", 30));
		puzzles.add(new Puzzle("6X6n^^<><>n||00^0nuu()|^En<>^0uun00u<>^n<><>0un", 30));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^^n<>00uun^^<><>nu|<>00n0uA000n<>V000n", 31));
		puzzles.add(new Puzzle("6X6n^<>00^nu0^00|n00|()uEn00u^<>n000|00n0<>u00n", 27));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<><>n0u0000n<><>^^n00<>u|n000A0un000V<>n", 29));
		puzzles.add(new Puzzle("6X6nzzzEzzn00<->0n00^000n<>u<>0n0^<>^0n0u0A|0n0<>Vu0n", 30));
		puzzles.add(new Puzzle("6X6n^^<><>n||<>^^nuu()||En<>0^uun000u<>n<><>00n", 29));
		puzzles.add(new Puzzle("6X6nzzEzzzn^<->00n|<>^00nu0Au<>n<>V<>^n0<>^0un000u<>n", 32));
		puzzles.add(new Puzzle("6X6n^<->00nu00^<>n()0u^0En<->^|^n00^uu|n00u<>un", 28));
		puzzles.add(new Puzzle("6X6n000^<>n00^u0^n()u^^uEn^00u|^nu<->uun0<><>0n", 30));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^^n0000u|n^^0<>unuu0^<>n^^Au00nuuV<->n", 26));
		puzzles.add(new Puzzle("6X6n^<><>0nu<->^0n()^^u0En00uu<>n0<->0^n00000un", 28));
		// Entries in the middle of the list follow the same two-argument form. Adding, removing or
		// reordering lines changes which puzzle sits at each position in the pack.
		puzzles.add(new Puzzle("6X6nzzEzzzn0^<->0n^u0^^^n|<>uuunu0A<->n<>V000n<->000n", 26));
		puzzles.add(new Puzzle("6X6n<><>^^n^<->uunu0^()^En<>|00un00u^<>n<->u00n", 27));
		puzzles.add(new Puzzle("6X6nzzzEzzn00^<->n00uA00n<->V00n^<->^^nu000uun0000<>n", 29));
		puzzles.add(new Puzzle("6X6n^^<><>n||000^nuu()0|En<>^^0un00uu<>n0<><>0n", 27));
		puzzles.add(new Puzzle("6X6n<->^00n^00u^^nu0()||En<>^0uun0^u<>0n0u<><>n", 29));
		puzzles.add(new Puzzle("6X6nzzEzzzn^<><>0n|00<>^nu<->^|n<>A0uun00V0<>n0<>0<>n", 30));
		puzzles.add(new Puzzle("6X6n0<->0^n<>^00un<>u^<>n()^u00En^0u^^0nu<>uu0n", 28));
		puzzles.add(new Puzzle("6X6n^^<><>nu|<>^^n0u()||En<>0^uun^00u<>nu<->00n", 29));
		puzzles.add(new Puzzle("6X6n^<>^<>n|^0u^0nuu()|0En<>^0u0n00u<->n<><>00n", 29));
		puzzles.add(new Puzzle("6X6nzzzEzzn<>^0^0n00u0u^n^<><>un|^<->^nuu0A0un<>0V00n", 32));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<->^n0u^0^|n<>u0uun^<->^0n|00Au0nu00V<>n", 32));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>0^n0^<->|n0u0^0un^0Au<>n|0V^^0nu<>uu0n", 29));
		puzzles.add(new Puzzle("6X6n^000^^nu<->uun()^^^^En00uuuun000^<>n000u<>n", 30));
		puzzles.add(new Puzzle("6X6nzzEzzzn000000n<><>^0n000^u0n^00u<>n|0A<>^nu0V<>un", 30));
		puzzles.add(new Puzzle("6X6n^<->00n|00^<>nu<>|0^n()0u0uEn00^<>^n<>u00un", 29));
		puzzles.add(new Puzzle("6X6n<->0^0n0<>0u0n()^000En^^u<>0nuu^^<>n<>uu00n", 29));
		puzzles.add(new Puzzle("6X6nzzzEzzn^<->^0n|^00u^nuu0<>|n<->A0un00^V<>n00u<->n", 30));
		puzzles.add(new Puzzle("6X6n^00<->nu0<><>n()^00^En00u^^un<->uu^n<><>0un", 29));
		puzzles.add(new Puzzle("6X6nzzzEzzn<->0^^n0000uun^0^0<>nu^|<->n^uuA<>nu<>V00n", 32));
		puzzles.add(new Puzzle("6X6n0<><>0n00^^<>n()|u00En00u^<>n^<>u0^nu<->0un", 32));
		puzzles.add(new Puzzle("6X6n000000n<>^^00n00u|<>n()^u00En^0u0^^nu<->uun", 29));
		puzzles.add(new Puzzle("6X6n0<><>0n000^<>n00^|^0n()uuu0En^<->^^nu<->uun", 29));
		puzzles.add(new Puzzle("6X6n0<><>0n000^<>n000u0^n()^^^uEn^0uu|^nu<->uun", 29));
		puzzles.add(new Puzzle("6X6n^0<>0^nu<->0un()^^0^En<>uu0un000^<>n000u00n", 34));
		puzzles.add(new Puzzle("6X6n<->^00n000u<>n00^^0^n()uu0uEn^<->0^nu0<>0un", 29));
		puzzles.add(new Puzzle("6X6n<>^000n^0|00^nu0u()|En<->^0un^00u<>nu<><>0n", 30));
		puzzles.add(new Puzzle("6X6nzzzEzzn<><>^^n0<>0u|n0<>0^un0^<>u0n^|^A00nuuuV<>n", 33));
		puzzles.add(new Puzzle("6X6n^<->0^nu<->0un()^^0^En00uu0un000^<>n000u<>n", 30));
		puzzles.add(new Puzzle("6X6nzzEzzzn<->0^^n<><>uun^<><>^n|<>00unu0A000n<>V000n", 29));
		puzzles.add(new Puzzle("6X6n000^00n000u<>n00^^0^n()uu^uEn^<->|^nu0<>uun", 30));
		puzzles.add(new Puzzle("6X6n0^<><>n0u0^<>n^()u0^Enu<>00|n^0^<>unu0u<->n", 29));
		puzzles.add(new Puzzle("6X6n00<>0^n^<->0unu00^^^n()^uuuEn00u^<>n000u<>n", 30));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n<>A0u^n00V<>un^<>^<>nu<>|0^n<>0u0un", 29));
		puzzles.add(new Puzzle("6X6nzzEzzzn^^0<->n|u0<->nu<>^0^n<>Au0un00V<>^n00000un", 30));
		puzzles.add(new Puzzle("6X6n0<->^^n^<->uunu00^^^n()^uuuEn00u^<>n000u00n", 30));
		puzzles.add(new Puzzle("6X6n0<->^^n<->^u|n0()u0uEn<>^^00n^0uu<>nu<><>0n", 32));
		puzzles.add(new Puzzle("6X6n^<><>0nu^<>0^n0u^<>|n()u^0uEn<>^u00n00u<->n", 29));
		puzzles.add(new Puzzle("6X6n^^<->^n|u00^unu()0|^En<>^0uun00u<->n<><>00n", 32));
		puzzles.add(new Puzzle("6X6n^0<><>nu0^<->n()u00^En000^^un<->uu^n<->00un", 30));
		puzzles.add(new Puzzle("6X6nzzEzzzn^<->00nu00^00n<>0u<>n0^<>^0n0|A0u0n0uV<>0n", 33));
		puzzles.add(new Puzzle("6X6n^<>000nu<->^0n<>0^u0n()^u^0En00u^u0n000u<>n", 32));
		// This is the eightieth and last entry. The count is not stored anywhere in this class, so
		// it follows only from how many add calls the constructor makes.
		puzzles.add(new Puzzle("6X6n<><>0^n<->^^un00^uu^n()u00uEn^0<><>nu00<->n", 29));
	}

	/**
	 * Returns the constant 240 whatever the puzzles collection holds. Adding or removing entries
	 * above does not move this starting number.
	 */
	@Override
	public int firstPuzzleNumber() {
		return 240;
	}

	/**
	 * Checks only the factory's type. It returns a new GravelBoardFactory when currentFactory is
	 * not already one, and null when it is.
	 */
	@Override
	public GridNodeFactory updateGridNodeFactory(GridNodeFactory currentFactory, int puzzleNumber) {
		// A null factory also fails the instanceof test, so it is replaced with a new
		// GravelBoardFactory as well. The result depends only on the factory's type, never on
		// puzzleNumber.
		if (!(currentFactory instanceof GravelBoardFactory))
			return new GravelBoardFactory();
		
		// This point is reached only when currentFactory is already a GravelBoardFactory. The
		// result is then null, not currentFactory, so the only non-null result this method gives
		// is a freshly created factory.
		return null;
	}

}
