#!/usr/bin/env python3
# Dev helper, not run by CI: the union compile used to bring files that compile only together into pom.xml.
"""union.py [root] : candidate set = pom includes + every Java file changed/added since the first commit
+ the lists in .ci/candidates/*.txt (+ .ci/union-extra.txt), minus .ci/union-skip.txt (a listed candidate wins over the skip list). Prints duplicate FQNs, then javac errors
per area for the first round (all errors go to /tmp/union-errors-<worktree dir name>.txt; the compiling set to /tmp/union-ok-<name>.txt), then the fixpoint."""
import os, re, subprocess, sys, collections
root=sys.argv[1] if len(sys.argv)>1 and not sys.argv[1].startswith('-') else os.path.join(os.path.dirname(os.path.abspath(__file__)),'..')
os.chdir(root)
first=subprocess.run(['git','rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[0]
inc=set(re.findall(r'<include>([^<]+)</include>',open('pom.xml').read()))
ch=set(subprocess.run(['git','diff','--name-only','--diff-filter=AMR',first,'--','*.java'],capture_output=True,text=True).stdout.split())
ch|=set(subprocess.run(['git','ls-files','--others','--exclude-standard','*.java'],capture_output=True,text=True).stdout.split())
ch={f for f in ch if not f.startswith('src/test') and os.path.exists(f) and not re.search(r'\.\d+\.java$',f)}
def rd(p): return set(l.strip() for l in open(p) if l.strip() and not l.startswith('#')) if os.path.exists(p) else set()
import glob
lists=set()
for c in glob.glob(os.path.join(root,'.ci/candidates/*.txt')): lists|=rd(c)
lists={f for f in lists if os.path.exists(f)}
cand=(inc|ch|lists|rd(os.path.join(root,'.ci/union-extra.txt')))-(rd(os.path.join(root,'.ci/union-skip.txt'))-lists)
def fq(f): return f.split('/src/main/java/')[-1] if '/src/main/java/' in f else f.split('/',1)[1]
# reference closure: add the copy of every project class a candidate imports or names in its own package
allf=[f for f in subprocess.run(['git','ls-files','*.java'],capture_output=True,text=True).stdout.split()+list(ch) if re.match(r'(00[123]_[a-z]+/src/main/java|stubs)/',f) and os.path.exists(f) and not re.search(r'\.\d+\.java$',f)]
skip=rd(os.path.join(root,'.ci/union-skip.txt'))-lists
byfq=collections.defaultdict(list)
for f in set(allf):
    if f not in skip: byfq[fq(f)].append(f)
pref=['002_com','001_com','003_melvatro']
def pick(k):
    fs=byfq.get(k)
    if not fs: return None
    return sorted(fs,key=lambda f: pref.index(f.split('/')[0]) if f.split('/')[0] in pref else 9)[0]
base=set(cand)
have={fq(f) for f in cand}
todo=list(cand)
while todo:
    f=todo.pop()
    try: src=open(f,encoding='utf-8',errors='replace').read()
    except Exception: continue
    pkg=fq(f).rsplit('/',1)[0]
    refs=set(m.replace('.','/')+'.java' for m in re.findall(r'^import\s+((?:com\.melvatro|org\.wellarel)\.[\w.]+)\s*;',src,re.M))
    for w in set(re.findall(r'\b([A-Z]\w*)\b',src)): refs.add(pkg+'/'+w+'.java')
    for k in refs:
        if k in have: continue
        g=pick(k)
        if g: have.add(k); cand.add(g); todo.append(g)
d=collections.defaultdict(list)
for f in cand: d[fq(f)].append(f)
for k,v in d.items():
    if len(v)>1: print('DUP',k,v)
cand0=set(cand); open('/tmp/union-cand-'+os.path.basename(os.path.abspath(root))+'.txt','w').write('\n'.join(sorted(cand0)))
cpf='/tmp/union-cp.txt'
if not os.path.exists(cpf): subprocess.run(['mvn','-q','-B','dependency:build-classpath','-Dmdep.outputFile='+cpf,'-Dmdep.includeScope=test'],capture_output=True)
cp=open(cpf).read().strip()
tag=os.path.basename(os.path.abspath(root))
out='/tmp/union-out-'+tag
rnd=0
while True:
    rnd+=1
    open('/tmp/union-'+tag+'.list','w').write('\n'.join(sorted(cand)))
    r=subprocess.run(['javac','-nowarn']+(['-XDshould-stop.ifError=FLOW'] if os.environ.get('FLOW') else [])+['-Xmaxerrs','100000','-proc:none','-encoding','UTF-8','-d',out,'-cp',cp,'-implicit:none','-sourcepath','/nonexistent','@/tmp/union-'+tag+'.list'],capture_output=True,text=True)
    bad=collections.Counter()
    for line in r.stderr.splitlines():
        m=re.match(r'^(\S+\.java):\d+: error',line)
        if m: bad[m.group(1)]+=1
    if rnd==1:
        open('/tmp/union-errors-'+tag+'.txt','w').write(r.stderr)
        per=collections.Counter()
        for f,n in bad.items(): per[re.sub(r'^.*?/java/com/melvatro/','',f).rsplit('/',1)[0] if '/java/' in f else 'stubs']+=n
        print('round1 files with errors:',len(bad),'errors:',sum(bad.values()))
        for k,v in sorted(per.items()): print('  ',k,v)
    if r.returncode==0 or not bad: break
    cand-=set(bad)
open('/tmp/union-closure-'+tag+'.txt','w').write('\n'.join(sorted(cand0-base)))
print('compiles:',len(cand),'of which new:',len(cand-inc))
open('/tmp/union-ok-'+tag+'.txt','w').write('\n'.join(sorted(cand)))
