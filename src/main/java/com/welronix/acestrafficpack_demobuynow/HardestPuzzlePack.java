/*
 * Defines the hardest puzzle pack. Its puzzles are numbered from 400, and its name comes from the
 * text table. Its constructor fills the inherited puzzles list, in order, with encoded puzzle
 * strings and difficulty values. updateGridNodeFactory takes the current factory and a puzzle
 * number, and returns a new factory only when the board type has to change. While it returns null,
 * the caller keeps the factory it already has. Each Puzzle clamps its difficulty to 1..45, so
 * several values given here above 45 are stored as 45.
 */
package com.welronix.acestrafficpack_demobuynow;

public class HardestPuzzlePack extends PuzzlePack {
    
    @Override
    public int firstPuzzleNumber() {
        // This is the pack's first puzzle number. The board switch in updateGridNodeFactory sits
        // 40 numbers above it, at 440.
        return 400;
    }

    /** switch the board when the puzzle range changes
     * 400-439 : parking lot
     * 440 and up : gravel board
     * returns null if the current factory already fits
     * */
    public GridNodeFactory updateGridNodeFactory(GridNodeFactory gridNodeFactory, int puzzleNumber)
    {
        // 440 is the first gravel number: 439 takes the else branch and gets a parking lot, while
        // 440 gets gravel. Numbers below 400 also take the parking-lot branch, whatever the
        // comment above says.
        if (puzzleNumber >=440)
        {
            // A null factory fails the instanceof test, so a call with no factory yet always gets
            // a new one back for either range.
            if (!(gridNodeFactory instanceof GravelBoardFactory))
                return new GravelBoardFactory();
        }
        else {
            if (!(gridNodeFactory instanceof ParkingLotFactory))
                return new ParkingLotFactory();
        }
        
        // null means the given factory already matches this range. Callers must check for it
        // rather than assign the result over their factory.
        return null;
    }
    
    public HardestPuzzlePack() 
    {
        // super() runs before the inherited name and puzzles fields are set below.
        super();
        // The display name is looked up under the "Ace" group by key and copied into a new String.
        name = new String(TrafficPackApplication.getTextString("Ace", "PUZZLE_PACK_6_STR"));
        
        // Each add appends, so a puzzle's position in the list is set by line order. Inserting,
        // removing or moving a line shifts every later puzzle to a different index. Difficulty 38
        // is within 1..45 and is kept as given.
        puzzles.add(new Puzzle("6X6nzzEzzzn<->00^n<->00un<>A00^n^^V<>un|u0^<>nu<>u00n", 38)); 
        // 48 is above Puzzle.MAXIMUM_DIFFICULTY, so the constructor stores this entry's difficulty
        // as 45.
        puzzles.add(new Puzzle("6X6n00^<->n00u^00n()^u0^En<>u<>|n^^<>0unuu0000n", 48)); 
        puzzles.add(new Puzzle("6X6nzzEzzzn00<>0^n^<->0unu00^<>n<>A|00n^^Vu0^nuu<->un", 45)); 
        puzzles.add(new Puzzle("6X6nzzEzzzn00<->0n<><>^0n<->^u0n^^0u<>n||A00^nuuV<>un", 38));
        puzzles.add(new Puzzle("6X6n<>^000n^0u^<>nu()|00En<>^u<>n00u<>^n<->00un", 35));
        puzzles.add(new Puzzle("6X6n^<>0^^n|^^0uunuuu()^En<>^^0un00uu<>n0<><>0n", 44));
        puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n0^<>u0n^u<><>n|<>^0^nu0Au0|n<>V00un", 42));
        puzzles.add(new Puzzle("6X6nzzEzzzn<->0^^n<><>uun^^<><>n||<>00nuuA^00n<>Vu00n", 37));
        puzzles.add(new Puzzle("6X6n^<->^^nu<->uun()^^0^En<>uu0un000^<>n000u<>n", 37));
        puzzles.add(new Puzzle("6X6n^0<->0nu00^^0n()0u|0En<->^u0n00^u<>n<>u000n", 38));
        puzzles.add(new Puzzle("6X6nzzEzzzn0<->^0n0000u0n0^<><>n0|<>0^n0uA^0un<>Vu00n", 40));
        puzzles.add(new Puzzle("6X6n00^<>^n00|^0|n()uu^uEn^<->u0nu<>^00n<>0u00n", 43));
        puzzles.add(new Puzzle("6X6nzzEzzzn0<><>0n0<->^0n<>A^u0n^^Vu<>n|u<>0^nu<><>un", 38));
        puzzles.add(new Puzzle("6X6n000^<>n00^u<>n()u^^^En<>0u|un^<->u^nu<->0un", 38));
        puzzles.add(new Puzzle("6X6nzzzEzzn0^<->^n0u<>0|n<>^A0un<>uV<>n^0<>^0nu0<>u0n", 37));
        
        // Another 48, which is also stored as 45. Values such as 39 on the next line pass through
        // unchanged.
        puzzles.add(new Puzzle("6X6n^00<->nu<>^0^n()^u0|En00u<>un00^<>0n00u<->n", 48)); 
        puzzles.add(new Puzzle("6X6n0^<><>n0u0^^0n()0u|0En^<->u0n|0^<>0nu0u<>0n", 39)); 
        puzzles.add(new Puzzle("6X6nzzEzzzn^<><>0nu0A<->n<>V^^^n0<>|uun000u<>n0<><>0n", 38)); 
        puzzles.add(new Puzzle("6X6n00^<>0n<>u^^0n^()uu0Enu<><>0n<->^00n<>0u00n", 40));
        puzzles.add(new Puzzle("6X6n^0<>^^nu<->uun()^^0^En<>uu0un000^<>n000u<>n", 37));
        puzzles.add(new Puzzle("6X6nzzEzzzn0000^0n0<->u0n^^<><>n||<>0^nuuA^0un<>Vu00n", 45));
        puzzles.add(new Puzzle("6X6n^<->00nu<->^0n()^^|0En<>uuu0n000^<>n0<>u00n", 43));
        puzzles.add(new Puzzle("6X6nzzEzzzn0<->^0n<>A0u0n00V<>0n^<>^<>nu<>|0^n<->u0un", 42));
        puzzles.add(new Puzzle("6X6nzzEzzzn^0<>00nu<->^^n^^<>uunuuA^<>n<>V|00n<->u00n", 40));
        puzzles.add(new Puzzle("6X6n<>^<>0n<>u0^0n^()0|^En|<->uunu00^<>n<>0u00n", 41));
        puzzles.add(new Puzzle("6X6n<->^00n^00u0^nu()^^uEn<>^uu^n00u<>un0<><>0n", 34));
        puzzles.add(new Puzzle("6X6n^0^<->n|0u^0^nu()|0uEn0^0u^^n0u<>uun<->000n", 37));
        puzzles.add(new Puzzle("6X6n<>^000n^0u<>0nu0()^0En<>0^u0n<->|^0n<>0uu0n", 40));
        puzzles.add(new Puzzle("6X6n^<->^0nu<->u0n()^^^0En<>uuu0n000^<>n000u<>n", 36));
        puzzles.add(new Puzzle("6X6nzzzEzzn0^0000n^u<->^nu<><>|n^0<>^unu0^Au0n00uV<>n", 42));

        // The puzzle strings are stored as given; only the difficulty argument is adjusted by the
        // Puzzle constructor.
        puzzles.add(new Puzzle("6X6n<>^00^n^0u<>unu0()^0En<>0^u0n<->|^0n<->uu0n", 43));
        puzzles.add(new Puzzle("6X6nzzzEzzn<>^0^0n0^u0u0n0u<->^n^<><>|n|<>A0unu00V<>n", 35));
        puzzles.add(new Puzzle("6X6n<>0^00n<->u00n^<><>0nu()^^0En<>^uu0n00u<>0n", 40));
        puzzles.add(new Puzzle("6X6n<->^00n00^|<>n<>uu^^n^0()uuEnu<->^^n<->0uun", 35));
        puzzles.add(new Puzzle("6X6nzzzEzzn000000n<><>^0n<->Au0n0^0V<>n^|^00^nuuu<>un", 40));
        // 49 clamps to 45, so once constructed this entry has the same difficulty as any entry
        // given 45 directly.
        puzzles.add(new Puzzle("6X6n<->^^^n^<>u||nu0()uuEn<>^000n0^u<>0n0u<><>n", 49));
        puzzles.add(new Puzzle("6X6nzzEzzzn000000n0^<><>n0uA<->n<>V0^^n^00^||nu<>uuun", 41));
        puzzles.add(new Puzzle("6X6n<>^^00n00u|<>n<->u0^n00^()uEn^0u0^^nu<>0uun", 35));
        puzzles.add(new Puzzle("6X6nzzEzzzn<->0^0n^<->u^n|<><>unu^<>0^n0uA^0un<>Vu00n", 44));
        puzzles.add(new Puzzle("6X6n<>^<>0n<>u0^0n^()0|0En|<->u0nu00^00n<>0u<>n", 46));
        puzzles.add(new Puzzle("6X6nzzEzzzn000^<>n<->u^0n<><>u0n^^A<>0n||V000nuu<>00n", 37));
        puzzles.add(new Puzzle("6X6nzzEzzzn^^<><>nuu<->0n<><>^^n0<>0||n00A^uun00Vu<>n", 38));

        puzzles.add(new Puzzle("6X6nzzzEzzn00<><>n<><>^0n<->Au0n0^0V<>n^|^00^nuuu<>un", 45));
        puzzles.add(new Puzzle("6X6n<>^<>0n<>u0^^n^()0||En|<->uunu00^00n<>0u<>n", 46));
        puzzles.add(new Puzzle("6X6n0<><>0n00^<>^n<>u^^un^()uu^Enu<>^0un<->u00n", 41));
        puzzles.add(new Puzzle("6X6n000^00n00^u<>n()u^^^En<>0uu|n^<->^unu0<>u0n", 35));
        puzzles.add(new Puzzle("6X6nzzEzzzn^0<->0nu<->^^n^^<>uunuuA^<>n<>V|00n<->u00n", 41));
        puzzles.add(new Puzzle("6X6n^0<><>nu<->0^n()^^0uEn00uu<>n0<->^^n0<->uun", 44));
        puzzles.add(new Puzzle("6X6nzzEzzzn^<->00nu<>^^^n<>Auuun00V^<>n0<>u0^n0<->0un", 39));
        puzzles.add(new Puzzle("6X6nzzzEzzn00<->^n^^^<>unuuuA<>n<>^V00n^0u<>0nu0<->0n", 39));
        puzzles.add(new Puzzle("6X6n0^<><>n0u0^<>n()0u^0En^<->|^n|0^0u|nu0u<>un", 43));
        puzzles.add(new Puzzle("6X6n<->^00n<->u00n^<><>0nu()^^0En<>^uu0n00u<>0n", 40));
        puzzles.add(new Puzzle("6X6n^<>^00nu0^u<>n00u<>^n()^00uEn<>u0^^n<->0uun", 35));
        puzzles.add(new Puzzle("6X6n0<>^<>n<>^u0^n00u()uEn^0^00^n|0u<>unu<>0<>n", 36));

        puzzles.add(new Puzzle("6X6nzzEzzzn0^<><>n0uA0^0n<>V0u^n^<><>unu<>00^n<><>0un", 37));
        puzzles.add(new Puzzle("6X6n^<->0^nu0^<>un()u^0^En0<>u0un000^<>n<->u00n", 41));
        puzzles.add(new Puzzle("6X6nzzzEzzn0^0000n0u0<->n<><>^^n00<>u|n^0^A0unu0uV<>n", 34));
        puzzles.add(new Puzzle("6X6n^0<>00nu<->0^n()^^^|En<>uuuun000^<>n0<>u00n", 44));
        puzzles.add(new Puzzle("6X6n^<>0^0n|0^0u^nu0u()|En<->^0un00^u<>n<>u<>0n", 39));
        puzzles.add(new Puzzle("6X6nzzEzzzn<><>^0n<->0u0n^^<><>nu|<>00n0uA^00n<>Vu00n", 35));
        puzzles.add(new Puzzle("6X6n0^<><>n0u0^^0n()0u|^En^<->u|n|0^<>unu0u<>0n", 42));
        puzzles.add(new Puzzle("6X6n^<->0^nu00^0un<>0|^^n^()uuuEnu0^<->n<>u000n", 40));
        puzzles.add(new Puzzle("6X6nzzEzzzn^<>^<>nu00u<>n^^<>^^nu|<>|un0uA0u0n<>V000n", 43));
        puzzles.add(new Puzzle("6X6n^<>0^0n|^^0u^nuuu()|En<->^0un00^u<>n<>u000n", 42));
        puzzles.add(new Puzzle("6X6nzzEzzzn^<->00nu00^<>n<>0u<>n<->^^0n00Auu^n00V<>un", 35));
        puzzles.add(new Puzzle("6X6nzzEzzzn^^<><>n|u<>^0nu00^|^n<->uuun00A<>^n00V<>un", 38));
        puzzles.add(new Puzzle("6X6n^<>^00nu^^u<>n^uu()^Enu<->0un<>000^n<->00un", 39));


        // Difficulty 44 is inside the allowed range and is kept.
        puzzles.add(new Puzzle("6X6n<>0^^0n<->|u0n<>0u^0n^0()u^Enu0^<>|n<>u00un", 44)); 
        puzzles.add(new Puzzle("6X6n00^<>0n<>u^^0n^()uu0Enu<><>0n<->^00n<->u00n", 40)); 
        puzzles.add(new Puzzle("6X6n^0<>^^nu<->uun()^^^^En<>uuuun000^<>n000u00n", 37));
        puzzles.add(new Puzzle("6X6n0^<><>n0u0^<>n()0u00En^<->00n|0^000nu0u<>0n", 40));
        puzzles.add(new Puzzle("6X6n<>0^00n^00|<>nu()u0^En00^<>un<>|00^n<>u<>un", 38));
        puzzles.add(new Puzzle("6X6n000^<>n000u<>n<>^^0^n()uu0uEn^<->^^nu0<>uun", 37));
        puzzles.add(new Puzzle("6X6nzzEzzzn0000^^n^<->uunu00^<>n<>A|00n^0Vu0^nu<->0un", 42));
        puzzles.add(new Puzzle("6X6n<>0^<>n000u<>n^<->^^n|()0|uEnu0^0u0n<>u<>0n", 44));
        // 47 is clamped, so this entry is stored at 45.
        puzzles.add(new Puzzle("6X6n000^<>n0<>u^0n()^^u0En<>uu<>n^<->0^nu0000un", 47));
        puzzles.add(new Puzzle("6X6n^0<->^nu<>^^|n()^u|uEn<>u^u0n000u<>n0<><>0n", 44));

        puzzles.add(new Puzzle("6X6n<>^<>0n<>u0^0n^()0|^En|<->uunu00^<>n<>0u<>n", 46)); 
        // 50 here and 51 on the next line both clamp to 45, the value maximumDifficulty() returns.
        puzzles.add(new Puzzle("6X6n^^<>00nuu<>0^n<>^<>|n()u^0uEn00^u00n00u<->n", 50)); 
        puzzles.add(new Puzzle("6X6nzzzEzzn0^<->0n^u0A<>nu<>V00n<>^<>^n^0|<>unu0u<->n", 51)); 

    }
}
