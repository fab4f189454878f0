-- Stand-in for the SQL surface of the Bingo chemistry cartridge that this library's
-- Hibernate dialect emits (@ with bingo.sub/exact/smarts/gross/sim, bingo.matchSub/
-- matchSmarts/matchGross). NOT the Bingo cartridge itself: real matching is done with
-- Debian's python3-indigo through plpython3u, row by row, without any index.
-- Re-runnable; load as a superuser: psql -v ON_ERROR_STOP=1 -d moleculedb -f stubs/bingo.sql
SET client_min_messages = warning;  -- quiet the IF [NOT] EXISTS / CASCADE notices
CREATE EXTENSION IF NOT EXISTS plpython3u;
DROP SCHEMA IF EXISTS bingo CASCADE;  -- also drops the public.@ operators on its types
CREATE SCHEMA bingo;
GRANT USAGE ON SCHEMA bingo TO PUBLIC;

CREATE TYPE bingo.sub    AS (query text, options text);
CREATE TYPE bingo.exact  AS (query text, options text);
CREATE TYPE bingo.smarts AS (query text, options text);
CREATE TYPE bingo.gross  AS (query text, options text);
CREATE TYPE bingo.sim    AS (min float8, max float8, query text, metric text);

-- Each function: query NULL -> NULL; bad query -> error; unparsable stored structure -> false.
-- Options are tried as Indigo match flags/modes and ignored if Indigo rejects them.
CREATE FUNCTION bingo.matchSub(target text, q bingo.sub) RETURNS boolean
LANGUAGE plpython3u STRICT IMMUTABLE AS $$
if q['query'] is None:
    return None
if 'indigo' not in GD:
    from indigo import Indigo
    GD['indigo'] = Indigo()
ind = GD['indigo']
query = ind.loadQueryMolecule(q['query'])
query.aromatize()
try:
    mol = ind.loadMolecule(target)
except Exception:
    return False
try:
    matcher = ind.substructureMatcher(mol, q['options'] or '')
except Exception:
    matcher = ind.substructureMatcher(mol)
return matcher.match(query) is not None
$$;

CREATE FUNCTION bingo.matchSmarts(target text, q bingo.smarts) RETURNS boolean
LANGUAGE plpython3u STRICT IMMUTABLE AS $$
if q['query'] is None:
    return None
if 'indigo' not in GD:
    from indigo import Indigo
    GD['indigo'] = Indigo()
ind = GD['indigo']
query = ind.loadSmarts(q['query'])
try:
    mol = ind.loadMolecule(target)
except Exception:
    return False
return ind.substructureMatcher(mol).match(query) is not None
$$;

CREATE FUNCTION bingo.matchExact(target text, q bingo.exact) RETURNS boolean
LANGUAGE plpython3u STRICT IMMUTABLE AS $$
if q['query'] is None:
    return None
if 'indigo' not in GD:
    from indigo import Indigo
    GD['indigo'] = Indigo()
ind = GD['indigo']
query = ind.loadMolecule(q['query'])
query.aromatize()
try:
    mol = ind.loadMolecule(target)
    mol.aromatize()
except Exception:
    return False
try:
    return ind.exactMatch(mol, query, q['options'] or '') is not None
except Exception:
    return ind.exactMatch(mol, query) is not None
$$;

-- Gross formula query: optional operator (=, >=, <=; default =) then element counts,
-- e.g. '= C6 H6 O', '>= C6 H6', '<= C7'. '=' compares the whole formula; '>=' and '<='
-- constrain only the elements listed in the query.
CREATE FUNCTION bingo.matchGross(target text, q bingo.gross) RETURNS boolean
LANGUAGE plpython3u STRICT IMMUTABLE AS $$
import re
if q['query'] is None:
    return None
if 'indigo' not in GD:
    from indigo import Indigo
    GD['indigo'] = Indigo()
ind = GD['indigo']
def counts(formula):
    c = {}
    for el, n in re.findall(r'([A-Z][a-z]?)\s*(\d*)', formula):
        c[el] = c.get(el, 0) + int(n or 1)
    return c
m = re.match(r'\s*(>=|<=|=)?\s*(.*)$', q['query'], re.S)
op, want = m.group(1) or '=', counts(m.group(2))
if not want or re.sub(r'[A-Z][a-z]?\s*\d*|\s', '', m.group(2)):
    plpy.error('bingo.gross: cannot parse query %r' % q['query'])
try:
    have = counts(ind.loadMolecule(target).grossFormula())
except Exception:
    return False
if op == '=':
    return have == want
if op == '>=':
    return all(have.get(el, 0) >= n for el, n in want.items())
return all(have.get(el, 0) <= n for el, n in want.items())
$$;

-- Similarity: min <= indigo.similarity(query, target, metric) <= max.
-- Metric case-insensitive: tanimoto (default), tversky [a b], euclid-sub
-- (euclid-sub is asymmetric; it is 1 when the query's fingerprint lies within the target's).
CREATE FUNCTION bingo.matchSim(target text, q bingo.sim) RETURNS boolean
LANGUAGE plpython3u STRICT IMMUTABLE AS $$
if q['query'] is None:
    return None
if 'indigo' not in GD:
    from indigo import Indigo
    GD['indigo'] = Indigo()
ind = GD['indigo']
query = ind.loadMolecule(q['query'])
query.aromatize()  # fingerprints of Kekule and aromatic forms differ
metric = (q['metric'] or 'tanimoto').strip().lower() or 'tanimoto'
try:
    mol = ind.loadMolecule(target)
    mol.aromatize()
except Exception:
    return False
s = ind.similarity(query, mol, metric)
return (q['min'] is None or s >= q['min']) and (q['max'] is None or s <= q['max'])
$$;

CREATE OPERATOR public.@ (LEFTARG = text, RIGHTARG = bingo.sub,    FUNCTION = bingo.matchSub);
CREATE OPERATOR public.@ (LEFTARG = text, RIGHTARG = bingo.exact,  FUNCTION = bingo.matchExact);
CREATE OPERATOR public.@ (LEFTARG = text, RIGHTARG = bingo.smarts, FUNCTION = bingo.matchSmarts);
CREATE OPERATOR public.@ (LEFTARG = text, RIGHTARG = bingo.gross,  FUNCTION = bingo.matchGross);
CREATE OPERATOR public.@ (LEFTARG = text, RIGHTARG = bingo.sim,    FUNCTION = bingo.matchSim);

GRANT EXECUTE ON ALL FUNCTIONS IN SCHEMA bingo TO PUBLIC;
