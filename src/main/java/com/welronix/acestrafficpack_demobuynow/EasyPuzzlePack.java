/*
 * Supplies one fixed set of puzzles together with the grid factory used to build their boards. The
 * constructor fills the inherited name and puzzles members, appending eighty Puzzle objects in a
 * fixed order. updateGridNodeFactory hands out a new ParkingLotFactory only when the caller's
 * current factory is not already one. firstPuzzleNumber gives a constant starting number, so the
 * numbering does not depend on how many puzzles were added.
 */
package com.welronix.acestrafficpack_demobuynow;

public class EasyPuzzlePack extends PuzzlePack
{
    @Override
    public int firstPuzzleNumber()
    {
        // A constant that does not change with the number of puzzles in this pack, so editing the
        // list below leaves this value unchanged.
        return 160;
    }

    @Override
    public GridNodeFactory updateGridNodeFactory(GridNodeFactory previousFactory, int requestedPuzzleIndex)
    {
        // Stays null unless the check below finds that a new factory is needed; null is what the
        // caller receives when its current factory can be kept.
        GridNodeFactory result = null;

        // A null previousFactory fails the instanceof test, so the first call always creates a
        // factory. A factory that is already a ParkingLotFactory, or a subclass of it, gets null
        // back. requestedPuzzleIndex is never read, so every puzzle in this pack uses the same
        // kind of factory.
        if(false == previousFactory instanceof ParkingLotFactory)
        {
            result = new ParkingLotFactory();
        }

        // Repeated calls with the factory returned earlier give null, so at most one
        // ParkingLotFactory is created while the caller keeps passing it back.
        return result;
    }

    public EasyPuzzlePack()
    {
        // Runs first, so the inherited name and puzzles members exist before this constructor
        // assigns and appends to them.
        super();

        // The display name is looked up through TrafficPackApplication.getTextString with the
        // literal "Rookie" and the key PUZZLE_PACK_3_STR. The result is wrapped in a new String
        // before it is stored.
        name = new String(TrafficPackApplication.getTextString("Rookie", "PUZZLE_PACK_3_STR"));

        // Each Puzzle takes an encoded layout string and an integer, and is appended in the order
        // listed. A puzzle's position in the list therefore depends on the lines above it, so
        // inserting, removing or reordering lines shifts every later puzzle.
        puzzles.add(new Puzzle("6X6n<->^00n0X^|00n00uu<>n^0()^^En|0^0u|nu0u<>un", 22));
        puzzles.add(new Puzzle("6X6n^^0<>0n||00^^nuu()||En<>^^uun00uu<>n0<><>0n", 27));
        puzzles.add(new Puzzle("6X6nzzzEzzn^<->^^nuX<>u|n000<>un^0^0<>nu0uA<>n000V00n", 16));
        puzzles.add(new Puzzle("6X6n<><>0^n<><>0un00^<>^n00u()uEn^0^^<>nu0uu<>n", 26));
        puzzles.add(new Puzzle("6X6n000000n<->0^^n0<>0uun0^()^^En0u^0uun00u<>0n", 25));
        puzzles.add(new Puzzle("6X6n0^<><>n0u^000n()|000En<>u^0^n^00|0|nu<>u0un", 24));
        puzzles.add(new Puzzle("6X6nzzzEzzn^<><>0nu^<->^n0u000un<>^A^^n^0|Vuunu0u<->n", 26));
        puzzles.add(new Puzzle("6X6n00^0<>n00u<->n()^^00En0^uu<>n0|<>0^n0u<>0un", 22));
        puzzles.add(new Puzzle("6X6n00^<->n<>u^^^n^()|uuEnu0^u00n00u<>0n0<>000n", 22));
        puzzles.add(new Puzzle("6X6nzzEzzzn<>0000n000^<>n<->u0^n^^A<>un|uV^<>nu<>u00n", 26));
        puzzles.add(new Puzzle("6X6n0^<>00n0u^0<>n<>u000n0()0^^En00^^||n<>uuuun", 22));
        puzzles.add(new Puzzle("6X6n^<->^^nu00^u|n()0|0uEn^<>u00nu0^<->n<>u000n", 26));
        puzzles.add(new Puzzle("6X6n<->000n^0^<->nu0u()^En^<>^0unu00|<>n<->u00n", 25));
        puzzles.add(new Puzzle("6X6n<><>^^n^0<>uunu0()0^En<->^0un00^|<>n<>uu<>n", 25));
        puzzles.add(new Puzzle("6X6n^<>^^^nu^^uu|n0uu()uEn00^^00n00uu<>n00<><>n", 26));
        puzzles.add(new Puzzle("6X6n0^<->^n0u^^^un()u|u0En000u<>n00^00^n00u<>un", 24));
        puzzles.add(new Puzzle("6X6nzzEzzzn<>0^00n<>0u00n^<->00n|<><>^nu0A00|n<>V00un", 25));
        puzzles.add(new Puzzle("6X6nzzEzzzn<->0^0n<>00u0n<>00^0n^^<>u0nuuA^<>n<>Vu00n", 23));
        puzzles.add(new Puzzle("6X6n0^<><>n^|<->^nuu0^^|n^()uuuEnu0^<->n00u<>0n", 22));
        puzzles.add(new Puzzle("6X6n^^<><>nuu<>00n()^00^En^^u<>unuu<>^^n<><>uun", 22));
        puzzles.add(new Puzzle("6X6n<->0^^n<>^0uun()u00^En^^^00unuuu0<>n0<>000n", 23));
        puzzles.add(new Puzzle("6X6n00^<->n00u^^^n0()u|uEn<><>u^n^00^0unu<>u00n", 22));
        puzzles.add(new Puzzle("6X6nzzEzzzn0<->^^n^<->||nu^<>uun^u0^<>nu0A|00n<>Vu00n", 22));
        puzzles.add(new Puzzle("6X6n<->000n<->^00n<>^|00n()uu00En^<><>^nu<><>un", 22));
        puzzles.add(new Puzzle("6X6n<>00^0n^<->u0nu0^<>^n()|00uEn00u<>^n<->00un", 22));
        puzzles.add(new Puzzle("6X6n000^<>n^^0u0^n||()0uEnuu<->^n00^^0un<>uu00n", 22));
        puzzles.add(new Puzzle("6X6nzzzEzzn00^0<>n^0u<->nu^<><>n^u0A<>nu<>V0^n000<>un", 25));
        puzzles.add(new Puzzle("6X6nzzEzzzn<><>^^n0^A0uun0uV<->n^<>^00n|00u0^nu<><>un", 22));
        puzzles.add(new Puzzle("6X6n^<><>0nu<->^0n^^()|0Enu|<>u0n0u0^<>n<->u00n", 24));
        puzzles.add(new Puzzle("6X6nzzEzzzn<->^00n^^0u00n|u<>^0nu<>^|^n<>Auu|n00V<>un", 19));
        puzzles.add(new Puzzle("6X6nzzEzzzn0<->^0n<>0^|0n^00uu0nu<><>^n<>A^0|n00Vu0un", 23));
        puzzles.add(new Puzzle("6X6nzzEzzzn0<->^^n0000u|n0^A<>un0uV<->n<->^00n000u<>n", 23));
        puzzles.add(new Puzzle("6X6n<>^000n00u<>0n^0<>^0nu()^|0En^^0uu0nuu<->0n", 25));
        puzzles.add(new Puzzle("6X6n0<->00n000^<>n()^u00En0^u<>^n0u<>^|n<><>uun", 23));
        puzzles.add(new Puzzle("6X6n<><>0^n^X0<>unu()^^0En^<>|u0n|^0u00nuu<->0n", 17));
        puzzles.add(new Puzzle("6X6nzzEzzzn<->00^n0X^00un00|0<>n00u<->n^<>A<>nu<>V<>n", 18));
        puzzles.add(new Puzzle("6X6n0^<><>n0u<->^n<>^00|n^0u()uEnu<->^0n<>00u0n", 22));
        puzzles.add(new Puzzle("6X6n<->0^^n^0^0u|n|0u()uEnu<>^00n000|<>n0<>u00n", 24));
        puzzles.add(new Puzzle("6X6n^<><>0nu0^^<>n<>uu0^n^^()^uEnuu<>|^n<->0uun", 25));
        puzzles.add(new Puzzle("6X6n^00^<>nuX0u00n000<>^n()^^0|En^0|u0unu0u<->n", 17));
        puzzles.add(new Puzzle("6X6n^^<>0^nuu^00|n()|^0uEn^0uu<>nu<->^0n<->0u0n", 25));
        puzzles.add(new Puzzle("6X6nzzEzzzn^00<>0nu^<->0n^u0000nu<>^^0n<>Au|0n<>V0u0n", 23));
        puzzles.add(new Puzzle("6X6nzzEzzzn0<>0<>n0<->0^n00A^0un00Vu<>n^<->0^nu<><>un", 22));
        puzzles.add(new Puzzle("6X6n0000^^n<->0uun0()0^^En00^0uun0^u<>0n0u<><>n", 23));
        puzzles.add(new Puzzle("6X6n000^00n00^u<>n<>|<>^n()u00|En^^<>0unuu<><>n", 23));
        puzzles.add(new Puzzle("6X6n^0<><>nu0<><>n()^0^^En<>u0uun^^<->^nuu<>0un", 23));
        puzzles.add(new Puzzle("6X6nzzEzzzn000000n^<->0^nu00^^|n<>Auuun00V^<>n0<>u<>n", 22));
        puzzles.add(new Puzzle("6X6n00<>^^n0X00||n()^^uuEn^0uu<>nu0^^00n<>uu<>n", 16));
        puzzles.add(new Puzzle("6X6n<->000n0000^0n<><>u^n^()0^|Enu0^^uun<>uu<>n", 23));
        puzzles.add(new Puzzle("6X6n000000n<><>0^n^()00|En|^^<>unuu|^<>n<>uu00n", 23));
        puzzles.add(new Puzzle("6X6n^0^<->nu0|0<>n()u00^En0000^un^<->u^nu<><>un", 22));
        puzzles.add(new Puzzle("6X6n<>^^00n00|u<>n^0u<>^nu^()0|En^|<->unuu<><>n", 22));
        puzzles.add(new Puzzle("6X6nzzzEzzn00<->^n0^<->un^u0A<>nu<>V00n^0^000nu0u<->n", 23));
        puzzles.add(new Puzzle("6X6nzzEzzzn0^0<->n0u<->^n<>A^0un00V|<>n0<>u00n<>0000n", 22));
        puzzles.add(new Puzzle("6X6nzzEzzzn^00^00n|<>u00nu00<->n<>A<>^n0^V00|n0u<>0un", 23));
        puzzles.add(new Puzzle("6X6n<>^0<>n00|<>^n^0u()|Enu<><>un0<>^<>n<->u00n", 22));
        puzzles.add(new Puzzle("6X6nzzzEzzn0<><>^n<>^00un0^u0^^n^|<>|un|u0Au0nu<>V<>n", 26));
        puzzles.add(new Puzzle("6X6n0^^<>0n0u|<>0n<>u^^0n0()||^En000uuun000000n", 22));
        puzzles.add(new Puzzle("6X6n<>00^0n<->0u0n0()0^0En00^0u0n0^u<>0n0u<><>n", 22));
        puzzles.add(new Puzzle("6X6nzzzEzzn<->00^n0X<>0un0^^<>0n^uu<->n|0^A^^nu0uVuun", 18));
        puzzles.add(new Puzzle("6X6nzzzEzzn0^00<>n0u<->^n00^0^|n<>u0uun^<>A<>nu00V00n", 23));
        puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n<->0u0n^^<->0n||<>00nuuA^00n<>Vu00n", 23));
        puzzles.add(new Puzzle("6X6nzzEzzzn<><>^^n<>00uun^0<->0nu<>^<>n<>A|00n00Vu<>n", 23));
        puzzles.add(new Puzzle("6X6n00^^<>n00u|^^n()0uuuEn0000^^n^^<>uunuu<->0n", 25));
        puzzles.add(new Puzzle("6X6nzzEzzzn0^<->^n0u<>0|n^<>^0unu0A|<>n^0Vu^0nu<>0u0n", 27));
        puzzles.add(new Puzzle("6X6n<>^000n0X|<->n^0u^0^n|<>u0unu00()^En00<>0un", 18));
        puzzles.add(new Puzzle("6X6n<>^000n0^u<->n0u<>^0n()00|^En0^00u|n0u<->un", 24));
        puzzles.add(new Puzzle("6X6n00<->^n^<>0^unu()0|0En^^<>u0nuu^<->n<>u000n", 25));
        puzzles.add(new Puzzle("6X6nzzzEzzn00<->^n^^<->|nuu^<>un<>uA<>n^<>V00nu00<>0n", 28));
        puzzles.add(new Puzzle("6X6n0^000^n0u^<>un()|00^En<>u^0un^<>|00nu00u<>n", 22));
        puzzles.add(new Puzzle("6X6n^^00<>nu|<>0^n0u^()|En<>u^0un00^u<>n<>u000n", 22));
        puzzles.add(new Puzzle("6X6nzzzEzzn^00<->nu<>A00n<>^V0^n00u<>|n00^<>un00u<->n", 27));
        puzzles.add(new Puzzle("6X6nzzEzzzn<><>^^n<->0|un^<>0u0nu^A0<>n^|V00^nuu<->un", 26));
        puzzles.add(new Puzzle("6X6nzzzzEzn<>^00^n0X|00un00u<>^n<->0Aun^<>^V0nu00u<>n", 24));
        puzzles.add(new Puzzle("6X6n<>^^^0n^0u||^nu()uuuEn00000^n0^^<>un0uu<->n", 25));
        puzzles.add(new Puzzle("6X6nzzEzzzn0^<>00n0u<><>n<->0^0n0<>0|^n00A^uun00Vu<>n", 31));
        puzzles.add(new Puzzle("6X6n<>^^00n00uu<>n^<><>^n|()00|Enu^<>0un0u<><>n", 26));
        puzzles.add(new Puzzle("6X6nzzzzEzn^<>^<>n|X0u00nu0<->^n<>A00un00V0^^n<->0uun", 20));
        puzzles.add(new Puzzle("6X6nzzzEzzn0<><>^n<>^00un0^u0^^n0|<>|un0u0Au0n0<>V<>n", 25));
        // The eightieth and last entry. Nothing after this line changes the list.
        puzzles.add(new Puzzle("6X6nzzzEzzn0^<><>n0|<->^n0u00^|n0<>Auun^0^V<>nu0u<->n", 29));
    }
}
