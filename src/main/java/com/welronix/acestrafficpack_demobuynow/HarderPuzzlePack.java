/*
 * Defines a puzzle pack that, when constructed, fills its inherited name and puzzles fields, and
 * that answers two queries from its caller: a starting puzzle number and a grid node factory. The
 * constructor sets the display name through the application's text lookup, then appends eighty
 * Puzzle objects in source order, each built from a literal layout string and an integer. The
 * factory method returns a new ParkingLotFactory unless the factory passed in is already one, in
 * which case it returns null.
 */
package com.welronix.acestrafficpack_demobuynow;

/**
 * PuzzlePack supplies the name and puzzles fields that the constructor writes to. This subclass
 * declares no fields of its own.
 */
public class HarderPuzzlePack extends PuzzlePack {
	/**
	 * Returns the constant 320 whatever puzzles holds, so it stays the same if puzzles are added
	 * to or removed from the constructor.
	 */
	public int firstPuzzleNumber() {
		return 320;
	}
	
	/**
	 * The level number is never read, so the result depends only on the type of the factory passed
	 * in. Given a ParkingLotFactory, the result is null. Given any other factory, or null
	 * (instanceof is false for null), the result is a newly built ParkingLotFactory.
	 */
	public GridNodeFactory updateGridNodeFactory(GridNodeFactory gridNodeFactory, int levelNumber) {
		return (gridNodeFactory instanceof ParkingLotFactory ? null : new ParkingLotFactory());
	}
	
	/**
	 * Runs the text lookup and all eighty puzzle additions once per instance, so each new pack
	 * builds its own separate set of Puzzle objects.
	 */
	public HarderPuzzlePack() {
		// The looked-up text is copied into a new String object, so name never shares identity
		// with the value returned by getTextString. A null lookup result would throw
		// NullPointerException here.
		name = new String(TrafficPackApplication.getTextString("All-Star", "PUZZLE_PACK_5_STR"));
		// Each entry pairs a layout string with an integer and is appended after the previous one.
		// A line's position here therefore fixes its index in puzzles, counted after whatever the
		// list already held. The strings are passed unchanged to the Puzzle constructor.
		puzzles.add(new Puzzle("6X6n<>^<>0n^0u0^0n|()0|^Enu<->uun000^<>n<>0u00n", 39));
		puzzles.add(new Puzzle("6X6nzzzEzzn00<><>n<><>^0n^<->u0nu^0A<>n0|0V0^n0u0<>un", 39));
		puzzles.add(new Puzzle("6X6nzzEzzzn<>00^^n<><>uun^^<><>nu|<>00n0uA^00n<>Vu00n", 37));
		puzzles.add(new Puzzle("6X6n000^<>n00^u<>n()u^^^En<>0u|un^<->u^nu0<>0un", 38));
		puzzles.add(new Puzzle("6X6n000^00n000u<>n<>^^^0n()uuu^En^<->^|nu0<>uun", 35));
		puzzles.add(new Puzzle("6X6nzzzEzzn0<><>0n^^0000nuu<><>n^<>A^^nu0^Vu|n00u<>un", 39));
		puzzles.add(new Puzzle("6X6n^<><>0nu0^<>0n0^u<>^n0u()^|En<->^uun<>0u<>n", 32));
		puzzles.add(new Puzzle("6X6n^000^^nu<->uun()^^^^En<>uuuun000^<>n000u<>n", 36));
		puzzles.add(new Puzzle("6X6n^<->^^nu<->uun()^^^0En<>uuu0n000^<>n000u00n", 35));
		puzzles.add(new Puzzle("6X6n^0^<->n|0u^0^nu()|0uEn0^0u0^n0u<>0un<->000n", 35));
		puzzles.add(new Puzzle("6X6n0^^^00n0u|u<>n()u000En^<->0^nu<>00|n<><>0un", 31));
		puzzles.add(new Puzzle("6X6n<->^^0n<->|u0n()0u^^En^0<>u|nu0^<>un<>u000n", 38));
		puzzles.add(new Puzzle("6X6nzzEzzzn000^<>n<->u^0n<><>u^n00A<>un^^V000nuu<><>n", 30));
		puzzles.add(new Puzzle("6X6n000^00n000u<>n<>^^^0n()uuu^En^<->^|nu<->uun", 35));
		puzzles.add(new Puzzle("6X6nzzEzzzn^^<><>nuu<>00n<><>^^n0<>0||n00A^uun00Vu<>n", 36));
		puzzles.add(new Puzzle("6X6nzzzEzzn^00<->nu00<->n^00A<>nu<>V^^n<>^0u|n00u<>un", 38));
		puzzles.add(new Puzzle("6X6nzzEzzzn^0<><>nu<->^0n^^A0u^nuuV<>un<->^0^n<->u0un", 31));
		puzzles.add(new Puzzle("6X6n<->00^n00^00|n00u()uEn<>^0<>n^0u^<>nu<>u00n", 35));
		puzzles.add(new Puzzle("6X6nzzEzzzn<>0^00n<>0|^0n<->uu0n00A<>^n^0V0^|nu0<>uun", 33));
		puzzles.add(new Puzzle("6X6n000^<>n000u<>n<>^^0^n()uu0uEn^<->^^nu000uun", 34));
		puzzles.add(new Puzzle("6X6nzzzEzzn<>^<>^n00u<>un^^<><>n|u0<->nu00A00n<>0V00n", 36));
		puzzles.add(new Puzzle("6X6n^<->^^nu0^0u|n()u^^uEn0<>uu0n000^<>n<->u00n", 36));
		puzzles.add(new Puzzle("6X6n^0^0<>nu0|00^n()u00|En0^<->un^u0^<>nu<>u00n", 35));
		puzzles.add(new Puzzle("6X6n<><>0^n^0<>0unu<>^^^n()^uuuEn00|^00n00uu<>n", 36));
		puzzles.add(new Puzzle("6X6n^<->^^nu0^0uun()u^00En00^|<>n<>uu0^n00000un", 32));
		puzzles.add(new Puzzle("6X6n^0<->0nu00^^^n()0u||En<->^uun00^u<>n00u000n", 39));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n0000u0n^<><>0n|0<>0^nu0A^0|n<>Vu0un", 31));
		puzzles.add(new Puzzle("6X6n^0<->^nu000^un()^^|^En<>uuuun000^<>n<->u00n", 34));
		puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n0000u0n^<><>0n|<>^00nu0Au00n<>V000n", 30));
		puzzles.add(new Puzzle("6X6n<->00^n00^00|n00u()uEn<>^^<>n^0uu<>nu00000n", 32));
		puzzles.add(new Puzzle("6X6n<>0^^0n^<>uu0nu<><>^n()^00|En00|^0un00uu<>n", 35));
		puzzles.add(new Puzzle("6X6n000^<>n00^u<>n()u^^^En^00uuunu<->^^n00<>uun", 32));
		puzzles.add(new Puzzle("6X6nzzzEzzn00<->^n<>^00un00u0<>n0^^<->n^uuA<>nu<>V00n", 30));
		puzzles.add(new Puzzle("6X6n^^<><>nu|<>^0n0u()|0En<>^^u0n00uu<>n0<><>0n", 31));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<><>n0u<><>n<->A^0n^<>V|0n|0^0u^nu0u<>un", 35));
		puzzles.add(new Puzzle("6X6nzzEzzzn^^<><>nuu<->0n^<->^0nu<>^|0n00Auu^n<>V00un", 31));
		puzzles.add(new Puzzle("6X6n000^00n00^u<>n()u^^^En^00uuunu<->^^n00<>uun", 30));
		puzzles.add(new Puzzle("6X6nzzzEzzn<><>^0n0<->u0n^^<><>nu|0<>0n0u^A00n<>uV00n", 36));
		puzzles.add(new Puzzle("6X6n^<>^<>nu<>u00n()^^00En00|u<>n00u<>^n00000un", 34));
		puzzles.add(new Puzzle("6X6n<->^00n^<>u00nu<><>^n()^00uEn0^|00^n0uu<>un", 30));
		// Additions continue strictly in source order, so moving or deleting a line shifts the
		// index of every puzzle that follows it.
		puzzles.add(new Puzzle("6X6n0^<->^n^u00^unu()0|^En^^<>uunuu^<->n<>u000n", 33));
		puzzles.add(new Puzzle("6X6n00^<->n<>u^00n^()u0^Enu<><>|n<><>0un<>0000n", 33));
		puzzles.add(new Puzzle("6X6n^<><>^n|0000unu()00^En00^<>un00|^<>n<>uu00n", 33));
		puzzles.add(new Puzzle("6X6n^<><>0nu0^^<>n()||00En0^uu<>n0u<>0^n0<><>un", 32));
		puzzles.add(new Puzzle("6X6n00<>^0n<->^|^n()^uu|En^0u<>unu<>^00n000u00n", 33));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<><>n0u<><>n0<><>^n00^<>|n00uA0un000V<>n", 33));
		puzzles.add(new Puzzle("6X6n<>^000n^^u<>0nuu<>^^n()00uuEn<>00^^n<->0uun", 37));
		puzzles.add(new Puzzle("6X6n00^000n00|^^^n()uuu|En^<><>unu<>^00n<->u00n", 30));
		puzzles.add(new Puzzle("6X6n<->^^^n000uuun()0^00En^<>u<>nu0^<>^n<>u00un", 32));
		puzzles.add(new Puzzle("6X6nzzEzzzn^<><>0nu<->^^n<>0^||n<>Auuun00V^<>n0<>u00n", 33));
		puzzles.add(new Puzzle("6X6n00^<->n^0u^<>nu()u^^En^^<>|unuu<>u^n00000un", 35));
		puzzles.add(new Puzzle("6X6nzzzEzzn000000n00^<->n<>u<>^n0^<>^|n0u0A|un0<>Vu0n", 32));
		puzzles.add(new Puzzle("6X6n000^<>n000u<>n00^^^0n()uuu0En^<->^^nu0<>uun", 31));
		puzzles.add(new Puzzle("6X6nzzEzzzn0^<>^^n0u0^uun<->u00n<>A<>^n^0V^0unu<>u00n", 34));
		puzzles.add(new Puzzle("6X6n^00<->n|00^0^nu()u^|En<->^uun00^u00n00u<>0n", 34));
		puzzles.add(new Puzzle("6X6n^<>^00n|^^u<>nuuu()^En<>^00un<>u00^n<><>0un", 32));
		puzzles.add(new Puzzle("6X6n^000^^nu<->u|n()^^^uEn<>uuu0n000^<>n000u00n", 32));
		puzzles.add(new Puzzle("6X6n000^<>n^^0u<>n|u()^^Enu<->|un00^0u^n00u<>un", 32));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<>00n0u<->^n0<><>|n<>^00un00|A00n00uV<>n", 37));
		puzzles.add(new Puzzle("6X6nzzEzzzn^<->^^nu0<>uun000^<>n<>A|00n^^Vu0^nuu<->un", 32));
		puzzles.add(new Puzzle("6X6n^<->^^nu<>^uun()^u^^En00u^uun000u<>n0<->00n", 32));
		puzzles.add(new Puzzle("6X6n^<->0^nu0^00un()u^00En00^|<>n<>uu0^n<><>0un", 33));
		puzzles.add(new Puzzle("6X6n0<><>0n00^^<>n<>uu^^n^^()u|En||<>0unuu<><>n", 33));
		puzzles.add(new Puzzle("6X6n^<->^^nu0^0uun()u^00En<>0|<>n<->u0^n<->00un", 32));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<><>n0u00^0n<><>u^n^0^<>|nu0uA0un000V<>n", 36));
		puzzles.add(new Puzzle("6X6n000^<>n00^u0^n()u^^uEn<>0u|^n^<->uunu<>000n", 35));
		puzzles.add(new Puzzle("6X6nzzEzzzn^<>^<>nu<>u00n<><>^^n<->0u|n00A00un00V0<>n", 36));
		puzzles.add(new Puzzle("6X6n<->000n0^<>0^n0u0^0un^()|0^En|0^u0unu0u<->n", 35));
		puzzles.add(new Puzzle("6X6n^000^^nu<->uun()^^0^En<>uu0un000^<>n000u<>n", 34));
		puzzles.add(new Puzzle("6X6n^<->0^nu0000un()^^^^En<>uuuun000^<>n0<>u00n", 33));
		puzzles.add(new Puzzle("6X6nzzEzzzn0^<><>n0|A000n0uV<->n^<>^0^n|00u0|nu<><>un", 33));
		puzzles.add(new Puzzle("6X6n^0^<->nu0|<>^n00u<>|n^()^0uEnu^0u<>n0u<->0n", 34));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^0000n0u<->^n<>^00un00|A<>n^0uV^^nu<->uun", 39));
		puzzles.add(new Puzzle("6X6n0<->^0n<>0^u0n()0u^0En^<>^u0nu0^u<>n<>u000n", 38));
		puzzles.add(new Puzzle("6X6n^<>0^^nu0^0uun^^|()^Enuuu<>un000^<>n<->u00n", 34));
		puzzles.add(new Puzzle("6X6n000^00n00^u<>n()u^^^En<>0u|un^<->u^nu0<>0un", 36));
		puzzles.add(new Puzzle("6X6n0^<->^n0u00^un()00|^En^^<>uunuu^<->n<>u000n", 32));
		puzzles.add(new Puzzle("6X6nzzzEzzn0^<><>n0u<->^n<>^A0un00uV<>n^0<>^0nu<->u0n", 35));
		puzzles.add(new Puzzle("6X6n0^<><>n0u^<>0n<>|000n()u^00En^<>|0^nu<>u0un", 33));
		// Last of the eighty additions. Nothing runs after it, so puzzles ends with this entry
		// once construction completes.
		puzzles.add(new Puzzle("6X6n^^<><>n||00^^nuu()||En<>^^uun00uu<>n0<><>0n", 35));
	}
}
